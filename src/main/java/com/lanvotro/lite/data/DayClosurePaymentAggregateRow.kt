/*
 * One summed amount per currency and payment method code, in minor units.
 */
package com.lanvotro.lite.data

data class DayClosurePaymentAggregateRow(
    val currency: String,
    val paymentMethodCode: String,
    val amountMinor: Long,
)
