/*
 * Room table of per-currency report totals: sale count plus sales, tax, expense and cash figures,
 * each amount a Long in minor currency units.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows only one row per reportId and currency pair.
 */
@Entity(
    tableName = "register_report_currency_totals",
    indices = [
        Index(value = ["reportId", "currency"], unique = true)
    ]
)
data class RegisterReportCurrencyTotalEntity(
    @PrimaryKey val id: String,
    val reportId: String,
    val currency: String,
    val saleCount: Int,
    val subtotalMinor: Long,
    val discountMinor: Long,
    val netMinor: Long,
    val taxMinor: Long,
    val salesMinor: Long,
    val expensesMinor: Long,
    val cashPaymentsMinor: Long,
    val cashExpensesMinor: Long,
    val expectedCashMinor: Long,
    val netPositionMinor: Long,
)
