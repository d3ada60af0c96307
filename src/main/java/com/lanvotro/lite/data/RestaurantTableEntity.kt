/*
 * Room entity for a table in a zone of one organization and site, with capacity, availability
 * status, an integer X/Y position, an active flag and a sort order.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The zoneId index speeds queries that filter by zone; the unique index allows only one table per
 * code within an organization and site.
 */
@Entity(
    tableName = "restaurant_tables",
    indices = [
        Index(value = ["zoneId"]),
        Index(value = ["organizationCode", "siteCode", "code"], unique = true)
    ]
)
data class RestaurantTableEntity(
    @PrimaryKey
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val zoneId: String,
    val code: String,
    val name: String,
    val furnitureType: String,
    val capacity: Int,
    val availabilityStatus: String,
    val positionX: Int,
    val positionY: Int,
    val active: Boolean,
    val sortOrder: Int,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long
)
