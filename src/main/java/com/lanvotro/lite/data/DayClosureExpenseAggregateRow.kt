/*
 * One currency's expense total and its cash share, both in minor units.
 */
package com.lanvotro.lite.data

data class DayClosureExpenseAggregateRow(
    val currency: String,
    val expensesMinor: Long,
    val cashExpensesMinor: Long,
)
