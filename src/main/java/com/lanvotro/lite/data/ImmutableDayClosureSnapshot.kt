/*
 * Bundles one stored closure row with its currency, payment and tax totals, plus adjustments,
 * which the draft lacks.
 */
package com.lanvotro.lite.data

data class ImmutableDayClosureSnapshot(
    val closure: ImmutableDayClosureEntity,
    val currencyTotals: List<DayClosureCurrencyTotalEntity>,
    val paymentTotals: List<DayClosurePaymentTotalEntity>,
    val taxTotals: List<DayClosureTaxTotalEntity>,
    val adjustments: List<DayClosureAdjustmentEntity>,
)
