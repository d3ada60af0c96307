package com.lanvotro.lite.data

/**
 * One item → sector routing rule for Lite operations.
 */
data class RestaurantItemProductionRouteEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val itemId: String,
    val sectorId: String,
    val updatedAtEpochMs: Long,
)
