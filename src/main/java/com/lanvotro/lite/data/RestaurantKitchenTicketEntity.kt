package com.lanvotro.lite.data

/**
 * As a data class, equality covers every field, so the same id with a different status or
 * timestamp compares unequal.
 */
data class RestaurantKitchenTicketEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val orderContextKey: String,
    val orderContextLabel: String,
    val sectorId: String,
    val sectorCodeSnapshot: String,
    val sectorNameSnapshot: String,
    val status: String,
    val sequenceNumber: Long,
    val productionTicketEnabled: Boolean,
    val printerDeviceIdSnapshot: String,
    val kdsDeviceIdSnapshot: String,
    val note: String,
    val operatorCode: String,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
    val deliveredAtEpochMs: Long
)
