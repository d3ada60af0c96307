package com.lanvotro.lite.data

/**
 * active defaults to true, so rows built without it are active.
 */
data class TaxDefinitionEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val name: String,
    val rateBps: Int,
    val priceMode: String,
    val active: Boolean = true,
    val createdAtEpochMs: Long,
)
