/*
 * Defines a Room table of hardware devices set up per organization and site, with how each is
 * reached, its driver mode and an enabled flag.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The first index matches lookups by site, device type and enabled flag; the second allows each
 * device code only once per organization and site.
 */
@Entity(
    tableName = "hardware_devices",
    indices = [
        Index(value = ["organizationCode", "siteCode", "deviceType", "enabled"]),
        Index(value = ["organizationCode", "siteCode", "code"], unique = true)
    ]
)
data class HardwareDeviceEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val code: String,
    val name: String,
    val deviceType: String,
    val transport: String,
    val endpoint: String,
    val capabilityCsv: String,
    val driverMode: String,
    val enabled: Boolean,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long
)
