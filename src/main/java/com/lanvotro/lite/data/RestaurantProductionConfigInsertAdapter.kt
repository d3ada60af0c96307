/*
 * Saves the restaurant production configuration row through Room, replacing any row that conflicts
 * on a unique key. bind fills six placeholders in column order from one entity.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RestaurantProductionConfigInsertAdapter : EntityInsertAdapter<RestaurantProductionConfigEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `restaurant_production_config` (`id`,`organizationCode`,`siteCode`,`productionEnabled`,`productionTicketEnabled`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RestaurantProductionConfigEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.organizationCode)
        statement.bindText(3, entity.siteCode)
        // Both flags are stored as integers, 1 for true and 0 for false, so enabling production
        // alone writes 1 and then 0.
        statement.bindLong(4, if (entity.productionEnabled) 1L else 0L)
        statement.bindLong(5, if (entity.productionTicketEnabled) 1L else 0L)
        statement.bindLong(6, entity.updatedAtEpochMs)
    }
}
