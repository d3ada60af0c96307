/*
 * Inserts StationLocalReadingEntity rows into station_local_readings via Room with INSERT OR
 * ABORT, so a clashing unique or primary key raises a constraint error.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class StationLocalReadingInsertAdapter : EntityInsertAdapter<StationLocalReadingEntity>() {
  protected override fun createQuery(): String = "INSERT OR ABORT INTO `station_local_readings` (`id`,`organizationCode`,`siteCode`,`pumpCode`,`productLabel`,`openingIndex`,`closingIndex`,`liters`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: StationLocalReadingEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.pumpCode)
    statement.bindText(5, entity.productLabel)
    // The index and liters values are bound as doubles and stored as given, and liters is not
    // worked out here from closingIndex minus openingIndex.
    statement.bindDouble(6, entity.openingIndex)
    statement.bindDouble(7, entity.closingIndex)
    statement.bindDouble(8, entity.liters)
    statement.bindLong(9, entity.createdAtEpochMs)
  }
}
