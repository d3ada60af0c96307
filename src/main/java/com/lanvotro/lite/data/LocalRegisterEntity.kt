package com.lanvotro.lite.data

/**
 * Equality compares every field, so copies differing only in createdAtEpochMs are unequal.
 */
data class LocalRegisterEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val code: String,
    val name: String,
    val isDefault: Boolean,
    val active: Boolean,
    val createdAtEpochMs: Long
)
