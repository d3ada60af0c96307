/*
 * Room table of kitchen tickets, one row per string id, tying an order context to a sector with a
 * text status, sequence number and epoch-millisecond timestamps.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index leads with organizationCode, so it also serves filters on organization alone
 * or on organization plus site.
 */
@Entity(
    tableName = "restaurant_kitchen_tickets",
    indices = [
        Index(value = ["sectorId"]),
        Index(value = ["orderContextKey"]),
        Index(value = ["organizationCode", "siteCode", "status"])
    ]
)
data class RestaurantKitchenTicketEntity(
    @PrimaryKey val id: String,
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
