package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One item → sector routing rule for Lite operations.
 */
@Entity(
    tableName = "restaurant_item_production_route",
    indices = [
        Index(value = ["sectorId"]),
        Index(value = ["itemId"], unique = true)
    ]
)
data class RestaurantItemProductionRouteEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val itemId: String,
    val sectorId: String,
    val updatedAtEpochMs: Long,
)
