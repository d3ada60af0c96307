package com.lanvotro.lite.data

/**
 * Roles built without an explicit active flag start active, because it defaults to true.
 */
data class LocalRoleEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val name: String,
    val permissionsCsv: String,
    val active: Boolean = true,
    val createdAtEpochMs: Long
)
