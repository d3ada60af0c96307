package com.lanvotro.lite.data

import androidx.room.Entity

/**
 * One row per organization and site, since those two form the key; id is not part of it.
 */
@Entity(
    tableName = "restaurant_production_config",
    primaryKeys = ["organizationCode", "siteCode"]
)
data class RestaurantProductionConfigEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val productionEnabled: Boolean,
    val productionTicketEnabled: Boolean,
    val updatedAtEpochMs: Long
)
