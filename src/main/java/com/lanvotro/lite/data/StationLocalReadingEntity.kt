/*
 * Room entity recording one pump reading, with opening index, closing index and liters stored as
 * given, for an organization, site and pump.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index can serve queries filtering by organization, then site, then pump, and
 * ordering or ranging by createdAtEpochMs.
 */
@Entity(
    tableName = "station_local_readings",
    indices = [
        Index(value = ["organizationCode", "siteCode", "pumpCode", "createdAtEpochMs"])
    ]
)
data class StationLocalReadingEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val pumpCode: String,
    val productLabel: String,
    val openingIndex: Double,
    val closingIndex: Double,
    val liters: Double,
    val createdAtEpochMs: Long
)
