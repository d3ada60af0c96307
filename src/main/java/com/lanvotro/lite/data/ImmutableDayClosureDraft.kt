/*
 * Holds one register's business date, time window and currency, payment and tax totals, with no
 * id, hash or operator fields.
 */
package com.lanvotro.lite.data

data class ImmutableDayClosureDraft(
    val register: LocalRegisterEntity,
    val businessDate: String,
    val fromEpochMs: Long,
    val toEpochMs: Long,
    val currencyTotals: List<DayClosureCurrencyTotalEntity>,
    val paymentTotals: List<DayClosurePaymentTotalEntity>,
    val taxTotals: List<DayClosureTaxTotalEntity>,
)
