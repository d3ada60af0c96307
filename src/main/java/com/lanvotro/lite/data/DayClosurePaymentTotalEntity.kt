package com.lanvotro.lite.data

/**
 * Stored payment total tied to its closure through closureId, one row per currency and method.
 */
data class DayClosurePaymentTotalEntity(
    val id: String,
    val closureId: String,
    val currency: String,
    val paymentMethodCode: String,
    val amountMinor: Long,
)
