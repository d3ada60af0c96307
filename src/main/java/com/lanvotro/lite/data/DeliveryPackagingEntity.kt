package com.lanvotro.lite.data

/**
 * baseUsdCents counts whole US cents, so 1999 means 19.99 USD.
 */
data class DeliveryPackagingEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val code: String,
    val name: String,
    val baseUsdCents: Long,
    val active: Boolean,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
