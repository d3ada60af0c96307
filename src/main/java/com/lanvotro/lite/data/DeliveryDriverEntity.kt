package com.lanvotro.lite.data

/**
 * Equality covers every field, so copies differing only in updatedAtEpochMs are unequal.
 */
data class DeliveryDriverEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val code: String,
    val name: String,
    val phone: String,
    val active: Boolean,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
