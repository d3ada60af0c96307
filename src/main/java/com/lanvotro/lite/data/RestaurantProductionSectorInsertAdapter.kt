/*
 * Writes a restaurant production sector row through Room, replacing any row that conflicts on a
 * unique key; this also replaces createdAtEpochMs with the entity's value. bind fills eleven
 * placeholders in column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RestaurantProductionSectorInsertAdapter : EntityInsertAdapter<RestaurantProductionSectorEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `restaurant_production_sectors` (`id`,`organizationCode`,`siteCode`,`code`,`name`,`printerDeviceId`,`kdsDeviceId`,`active`,`sortOrder`,`createdAtEpochMs`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RestaurantProductionSectorEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.organizationCode)
        statement.bindText(3, entity.siteCode)
        statement.bindText(4, entity.code)
        statement.bindText(5, entity.name)
        // The two device ids go in as plain text, active becomes 1 or 0, and sortOrder is widened
        // from Int to Long.
        statement.bindText(6, entity.printerDeviceId)
        statement.bindText(7, entity.kdsDeviceId)
        statement.bindLong(8, if (entity.active) 1L else 0L)
        statement.bindLong(9, entity.sortOrder.toLong())
        statement.bindLong(10, entity.createdAtEpochMs)
        statement.bindLong(11, entity.updatedAtEpochMs)
    }
}
