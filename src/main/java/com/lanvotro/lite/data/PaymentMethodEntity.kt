package com.lanvotro.lite.data

/**
 * New methods start active and non-default unless the caller says otherwise.
 */
data class PaymentMethodEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val code: String,
    val name: String,
    val methodType: String,
    val accountId: String,
    val isDefault: Boolean = false,
    val active: Boolean = true,
    val createdAtEpochMs: Long
)
