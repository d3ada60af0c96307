package com.lanvotro.lite.data

/**
 * baseUsdCents counts whole US cents: 250 means 2.50 USD.
 */
data class DeliveryMethodEntity(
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
