package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One row per organization and site, which a unique index enforces; id is the primary key.
 */
@Entity(
    tableName = "restaurant_production_config",
    indices = [
        Index(value = ["organizationCode", "siteCode"], unique = true)
    ]
)
data class RestaurantProductionConfigEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val productionEnabled: Boolean,
    val productionTicketEnabled: Boolean,
    val updatedAtEpochMs: Long
)
