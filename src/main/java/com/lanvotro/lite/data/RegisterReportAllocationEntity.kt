package com.lanvotro.lite.data

/**
 * percentageBps counts hundredths of a percent, so 2500 means 25%.
 */
data class RegisterReportAllocationEntity(
    val id: String,
    val reportId: String,
    val currency: String,
    val ruleId: String,
    val ruleNameSnapshot: String,
    val percentageBps: Int,
    val amountMinor: Long
)
