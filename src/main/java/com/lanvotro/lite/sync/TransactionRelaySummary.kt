/*
 * Reports counts of items scanned, relayed and needing review.
 */
package com.lanvotro.lite.sync

data class TransactionRelaySummary(
    val scanned: Int,
    val relayed: Int,
    val reviewRequired: Int,
)
