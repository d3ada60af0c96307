/*
 * Room entity that maps each organization, site, profile and role combination to a deviceId, with
 * an enabled flag and an update time in epoch milliseconds.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique four-code index allows at most one route per combination, while the deviceId index is
 * non-unique, so several routes may share a device.
 */
@Entity(
    tableName = "hardware_routes",
    indices = [
        Index(value = ["deviceId"]),
        Index(value = ["organizationCode", "siteCode", "profileCode", "roleCode"], unique = true)
    ]
)
data class HardwareRouteEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val profileCode: String,
    val roleCode: String,
    val deviceId: String,
    val enabled: Boolean,
    val updatedAtEpochMs: Long
)
