package com.lanvotro.lite.data

/**
 * Amounts are minor units of currency: 1050 is 10.50 for two-decimal currencies.
 */
data class EndDayRecordEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val currency: String,
    val salesMinor: Long,
    val expenseMinor: Long,
    val expectedCashMinor: Long,
    val createdAtEpochMs: Long,
)
