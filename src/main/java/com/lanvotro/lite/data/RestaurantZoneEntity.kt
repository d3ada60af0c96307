package com.lanvotro.lite.data

/**
 * Data class equality compares every field, so differing timestamps make otherwise identical zones
 * unequal.
 */
data class RestaurantZoneEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val code: String,
    val name: String,
    val zoneType: String,
    val active: Boolean,
    val sortOrder: Int,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
