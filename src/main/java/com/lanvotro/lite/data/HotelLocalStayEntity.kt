package com.lanvotro.lite.data

/**
 * folioMinor is a whole Long, so amounts carry no fractional part; pair it with currency.
 */
data class HotelLocalStayEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val roomCode: String,
    val guestName: String,
    val status: String,
    val folioMinor: Long,
    val currency: String,
    val createdAtEpochMs: Long
)
