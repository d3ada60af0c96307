/*
 * Saves a restaurant zone row through Room with INSERT OR REPLACE, binding ten values by position
 * in column order. A row that conflicts on a unique key is removed before the new one is stored.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RestaurantZoneInsertAdapter : EntityInsertAdapter<RestaurantZoneEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `restaurant_zones` (`id`,`organizationCode`,`siteCode`,`code`,`name`,`zoneType`,`active`,`sortOrder`,`createdAtEpochMs`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RestaurantZoneEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.organizationCode)
        statement.bindText(3, entity.siteCode)
        statement.bindText(4, entity.code)
        statement.bindText(5, entity.name)
        statement.bindText(6, entity.zoneType)
        // active becomes 1 or 0, sortOrder is widened from Int, and both timestamps are bound
        // unchanged as Long.
        statement.bindLong(7, if (entity.active) 1L else 0L)
        statement.bindLong(8, entity.sortOrder.toLong())
        statement.bindLong(9, entity.createdAtEpochMs)
        statement.bindLong(10, entity.updatedAtEpochMs)
    }
}
