package com.lanvotro.lite.data

/**
 * Omitted accountId and paymentMethodId default to empty strings, not null.
 */
data class PaymentEntity(
    val id: String,
    val saleId: String,
    val mode: String,
    val amountMinor: Long,
    val currency: String,
    val accountId: String = "",
    val paymentMethodId: String = ""
)
