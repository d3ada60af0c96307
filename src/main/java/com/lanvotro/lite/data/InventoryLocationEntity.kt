package com.lanvotro.lite.data

/**
 * Callers that omit isDefault and active get a non-default, active location.
 */
data class InventoryLocationEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val code: String,
    val name: String,
    val locationType: String,
    val isDefault: Boolean = false,
    val active: Boolean = true,
    val createdAtEpochMs: Long,
)
