/*
 * Writes HotelRoomEntity rows into hotel_rooms for Room with INSERT OR REPLACE, so a clashing
 * unique or primary key replaces the existing room row.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class HotelRoomInsertAdapter : EntityInsertAdapter<HotelRoomEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `hotel_rooms` (`id`,`organizationCode`,`siteCode`,`code`,`roomCategoryId`,`status`,`active`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: HotelRoomEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.code)
    // roomCategoryId is stored as plain text, and nothing here checks that it matches a
    // hotel_room_categories row.
    statement.bindText(5, entity.roomCategoryId)
    statement.bindText(6, entity.status)
    statement.bindLong(7, if (entity.active) 1L else 0L)
    statement.bindLong(8, entity.createdAtEpochMs)
  }
}
