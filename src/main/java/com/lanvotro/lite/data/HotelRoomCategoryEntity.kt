package com.lanvotro.lite.data

/**
 * Because active has a default before createdAtEpochMs, omitting active requires passing
 * createdAtEpochMs by name.
 */
data class HotelRoomCategoryEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val name: String,
    val defaultRateMinor: Long,
    val currency: String,
    val active: Boolean = true,
    val createdAtEpochMs: Long
)
