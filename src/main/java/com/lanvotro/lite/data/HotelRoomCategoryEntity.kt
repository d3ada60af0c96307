/*
 * Room entity for a per-site hotel room category with a default rate in currency minor units and
 * an active flag that starts as true.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Category names must be unique within one organization and site, but other sites may reuse a
 * name.
 */
@Entity(
    tableName = "hotel_room_categories",
    indices = [
        Index(value = ["organizationCode", "siteCode", "name"], unique = true)
    ]
)
data class HotelRoomCategoryEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val name: String,
    val defaultRateMinor: Long,
    val currency: String,
    val active: Boolean = true,
    val createdAtEpochMs: Long
)
