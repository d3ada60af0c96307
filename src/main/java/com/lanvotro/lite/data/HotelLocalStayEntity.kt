/*
 * Room entity for a locally kept hotel stay, recording a guest against a room code at a site with
 * a status string and a folio amount in currency minor units.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index is not unique, so one room may hold several stays, even with the same status.
 */
@Entity(
    tableName = "hotel_local_stays",
    indices = [
        Index(value = ["organizationCode", "siteCode", "roomCode", "status"])
    ]
)
data class HotelLocalStayEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val roomCode: String,
    val guestName: String,
    val status: String,
    val folioMinor: Long,
    val currency: String,
    val createdAtEpochMs: Long
)
