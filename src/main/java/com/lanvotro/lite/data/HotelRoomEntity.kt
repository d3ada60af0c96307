package com.lanvotro.lite.data

/**
 * Omitting active creates an active room; status is an unchecked String, so any value is accepted.
 */
data class HotelRoomEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val code: String,
    val roomCategoryId: String,
    val status: String,
    val active: Boolean = true,
    val createdAtEpochMs: Long
)
