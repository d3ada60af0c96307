package com.lanvotro.lite.data

/**
 * amountMinor is in minor units, so 1500 in a two-decimal currency means 15.00.
 */
data class SchoolLocalFeeEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val studentName: String,
    val className: String,
    val period: String,
    val amountMinor: Long,
    val currency: String,
    val paid: Boolean,
    val createdAtEpochMs: Long
)
