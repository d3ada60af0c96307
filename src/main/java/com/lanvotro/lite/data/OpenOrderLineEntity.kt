package com.lanvotro.lite.data

/**
 * No check is made on quantity here, so zero or negative values pass through.
 */
data class OpenOrderLineEntity(
    val id: String,
    val orderId: String,
    val itemId: String,
    val quantity: Int,
)
