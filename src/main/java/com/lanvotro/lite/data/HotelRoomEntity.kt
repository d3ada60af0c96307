/*
 * Room entity for a single hotel room at a site, linked to its category by roomCategoryId and
 * carrying a status string and an active flag.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Room codes are unique per organization and site, and no foreign key is declared, so Room does
 * not check that roomCategoryId exists.
 */
@Entity(
    tableName = "hotel_rooms",
    indices = [
        Index(value = ["organizationCode", "siteCode", "code"], unique = true)
    ]
)
data class HotelRoomEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val code: String,
    val roomCategoryId: String,
    val status: String,
    val active: Boolean = true,
    val createdAtEpochMs: Long
)
