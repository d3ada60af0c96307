/*
 * Summed net, tax and gross minor amounts for each currency, tax and rate.
 */
package com.lanvotro.lite.data

data class DayClosureTaxAggregateRow(
    val currency: String,
    val taxId: String,
    val taxNameSnapshot: String,
    val taxRateBps: Int,
    val netMinor: Long,
    val taxMinor: Long,
    val grossMinor: Long,
)
