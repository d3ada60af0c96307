package com.lanvotro.lite.data

/**
 * Customers are active unless set otherwise; customerCode may stay empty.
 */
data class LocalCustomerEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val customerCode: String = "",
    val name: String,
    val phone: String,
    val email: String,
    val createdAtEpochMs: Long,
    val active: Boolean = true,
)
