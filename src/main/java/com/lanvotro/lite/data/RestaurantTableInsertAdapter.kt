/*
 * Saves a restaurant table row through Room with INSERT OR REPLACE, so a row that conflicts on a
 * unique key is removed and the new one stored with all fifteen columns. bind fills the
 * placeholders in the order of the column list.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RestaurantTableInsertAdapter : EntityInsertAdapter<RestaurantTableEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `restaurant_tables` (`id`,`organizationCode`,`siteCode`,`zoneId`,`code`,`name`,`furnitureType`,`capacity`,`availabilityStatus`,`positionX`,`positionY`,`active`,`sortOrder`,`createdAtEpochMs`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RestaurantTableEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.organizationCode)
        statement.bindText(3, entity.siteCode)
        statement.bindText(4, entity.zoneId)
        statement.bindText(5, entity.code)
        statement.bindText(6, entity.name)
        statement.bindText(7, entity.furnitureType)
        // capacity, positionX, positionY and sortOrder are Ints widened to Long, so a table at x
        // 120, y 40 is stored as 120 and 40.
        statement.bindLong(8, entity.capacity.toLong())
        statement.bindText(9, entity.availabilityStatus)
        statement.bindLong(10, entity.positionX.toLong())
        statement.bindLong(11, entity.positionY.toLong())
        // active is stored as 1 when true and 0 when false.
        statement.bindLong(12, if (entity.active) 1L else 0L)
        statement.bindLong(13, entity.sortOrder.toLong())
        statement.bindLong(14, entity.createdAtEpochMs)
        statement.bindLong(15, entity.updatedAtEpochMs)
    }
}
