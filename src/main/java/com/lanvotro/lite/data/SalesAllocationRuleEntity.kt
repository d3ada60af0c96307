package com.lanvotro.lite.data

/**
 * percentageBps counts basis points, so 2500 stands for 25%. Timestamps are epoch milliseconds.
 */
data class SalesAllocationRuleEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val name: String,
    val percentageBps: Int,
    val sortOrder: Int,
    val active: Boolean,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long
)
