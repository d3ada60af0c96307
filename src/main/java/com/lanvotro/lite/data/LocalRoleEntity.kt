/*
 * Room entity storing one role per row in local_roles, with its permissions kept as a single
 * string field.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows each role name only once per organization and site pair.
 */
@Entity(
    tableName = "local_roles",
    indices = [
        Index(value = ["organizationCode", "siteCode", "name"], unique = true)
    ]
)
data class LocalRoleEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val name: String,
    val permissionsCsv: String,
    val active: Boolean = true,
    val createdAtEpochMs: Long
)
