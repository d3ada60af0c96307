package com.lanvotro.lite.data

/**
 * Expiry and creation times use the same epoch-millisecond scale, so they compare directly.
 */
data class PharmacyLocalLotEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val productName: String,
    val lotCode: String,
    val expiryEpochMs: Long,
    val quantity: Int,
    val createdAtEpochMs: Long
)
