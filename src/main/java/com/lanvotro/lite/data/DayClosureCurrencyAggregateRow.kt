/*
 * Per-currency sales totals for a day closure, all amounts in minor units.
 */
package com.lanvotro.lite.data

data class DayClosureCurrencyAggregateRow(
    val currency: String,
    val saleCount: Int,
    val subtotalMinor: Long,
    val discountMinor: Long,
    val netMinor: Long,
    val taxMinor: Long,
    val salesMinor: Long
)
