/*
 * Saves a delivery driver entity through Room, with bind copying its nine fields into the
 * statement's placeholders in the column order of createQuery.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class DeliveryDriverInsertAdapter : EntityInsertAdapter<DeliveryDriverEntity>() {
  /**
   * OR REPLACE lets a repeated save of a driver whose key already exists overwrite the stored row.
   */
  protected override fun createQuery(): String =
    "INSERT OR REPLACE INTO `delivery_drivers` (`id`,`organizationCode`,`siteCode`,`code`,`name`,`phone`,`active`,`createdAtEpochMs`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: DeliveryDriverEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.code)
    statement.bindText(5, entity.name)
    statement.bindText(6, entity.phone)
    // active becomes 1 or 0 because the column holds an integer.
    statement.bindLong(7, if (entity.active) 1L else 0L)
    statement.bindLong(8, entity.createdAtEpochMs)
    statement.bindLong(9, entity.updatedAtEpochMs)
  }
}
