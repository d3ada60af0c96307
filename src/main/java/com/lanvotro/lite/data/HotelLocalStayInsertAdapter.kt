/*
 * Inserts HotelLocalStayEntity rows into hotel_local_stays for Room, and bind sets the nine
 * parameters of createQuery's statement in column order. OR ABORT means a clashing unique or
 * primary key raises a constraint error rather than overwriting an existing stay.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class HotelLocalStayInsertAdapter : EntityInsertAdapter<HotelLocalStayEntity>() {
  protected override fun createQuery(): String = "INSERT OR ABORT INTO `hotel_local_stays` (`id`,`organizationCode`,`siteCode`,`roomCode`,`guestName`,`status`,`folioMinor`,`currency`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: HotelLocalStayEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.roomCode)
    statement.bindText(5, entity.guestName)
    statement.bindText(6, entity.status)
    // folioMinor is bound as a 64-bit integer, unchanged from the entity.
    statement.bindLong(7, entity.folioMinor)
    statement.bindText(8, entity.currency)
    statement.bindLong(9, entity.createdAtEpochMs)
  }
}
