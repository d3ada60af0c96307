package com.lanvotro.lite.data

/**
 * Equality and copy cover every field, so changing enabled or updatedAtEpochMs yields an unequal
 * route.
 */
data class HardwareRouteEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val profileCode: String,
    val roleCode: String,
    val deviceId: String,
    val enabled: Boolean,
    val updatedAtEpochMs: Long
)
