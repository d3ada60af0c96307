/*
 * Defines the Room row for a restaurant zone, with a string id, display order, active flag and
 * epoch-millisecond creation and update times.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index lets each zone code appear only once per organization and site.
 */
@Entity(
    tableName = "restaurant_zones",
    indices = [
        Index(value = ["organizationCode", "siteCode", "code"], unique = true)
    ]
)
data class RestaurantZoneEntity(
    @PrimaryKey val id: String,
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
