/*
 * Room entity storing one register per row in local_registers, scoped by organization code and
 * site code, with default and active flags.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index lets each code appear only once per organization and site; the other index
 * orders organization, site, default flag, active flag.
 */
@Entity(
    tableName = "local_registers",
    indices = [
        Index(value = ["organizationCode", "siteCode", "isDefault", "active"]),
        Index(value = ["organizationCode", "siteCode", "code"], unique = true)
    ]
)
data class LocalRegisterEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val code: String,
    val name: String,
    val isDefault: Boolean,
    val active: Boolean,
    val createdAtEpochMs: Long
)
