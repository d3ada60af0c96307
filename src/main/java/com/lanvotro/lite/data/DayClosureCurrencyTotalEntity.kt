/*
 * Room table holding one row of sales, expense, cash and net-position totals per closure and
 * currency; the unique closureId and currency index makes a second row for the same pair a
 * uniqueness conflict.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "day_closure_currency_totals",
    indices = [
        Index(value = ["closureId", "currency"], unique = true)
    ]
)
data class DayClosureCurrencyTotalEntity(
    @PrimaryKey val id: String,
    val closureId: String,
    val currency: String,
    val saleCount: Int,
    val subtotalMinor: Long,
    val discountMinor: Long,
    val netMinor: Long,
    val taxMinor: Long,
    val salesMinor: Long,
    val expensesMinor: Long,
    val cashExpensesMinor: Long,
    val cashPaymentsMinor: Long,
    val expectedCashMinor: Long,
    val netPositionMinor: Long
)
