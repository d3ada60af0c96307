/*
 * Stores a restaurant item production route row through Room, replacing any row that conflicts on
 * a unique key. bind fills six placeholders in column order, pairing an itemId with a sectorId for
 * an organization and site.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RestaurantItemProductionRouteInsertAdapter : EntityInsertAdapter<RestaurantItemProductionRouteEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `restaurant_item_production_route` (`id`,`organizationCode`,`siteCode`,`itemId`,`sectorId`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RestaurantItemProductionRouteEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.organizationCode)
        statement.bindText(3, entity.siteCode)
        statement.bindText(4, entity.itemId)
        statement.bindText(5, entity.sectorId)
        // updatedAtEpochMs is already a Long and is bound unchanged.
        statement.bindLong(6, entity.updatedAtEpochMs)
    }
}
