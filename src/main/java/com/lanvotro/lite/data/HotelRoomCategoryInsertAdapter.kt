/*
 * Writes HotelRoomCategoryEntity rows to hotel_room_categories through Room, pairing createQuery's
 * INSERT OR REPLACE with bind, which fills its eight placeholders by 1-based position. A clash on
 * a unique or primary key swaps the stored category for this one.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class HotelRoomCategoryInsertAdapter : EntityInsertAdapter<HotelRoomCategoryEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `hotel_room_categories` (`id`,`organizationCode`,`siteCode`,`name`,`defaultRateMinor`,`currency`,`active`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: HotelRoomCategoryEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.name)
    statement.bindLong(5, entity.defaultRateMinor)
    statement.bindText(6, entity.currency)
    statement.bindLong(7, if (entity.active) 1L else 0L)
    statement.bindLong(8, entity.createdAtEpochMs)
  }
}
