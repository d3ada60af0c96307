package com.lanvotro.lite.data

/**
 * Amount is in minor units: 1250 with two decimals is 12.50.
 */
data class LocalExpenseEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val label: String,
    val category: String,
    val amountMinor: Long,
    val currency: String,
    val createdAtEpochMs: Long,
    val accountId: String = "",
    val registerCode: String = "REG-01",
)
