/*
 * Pairs an item's stored quantity with its minimum quantity, keyed by itemId.
 */
package com.lanvotro.lite.data

data class LowStockAlertItem(
    val itemId: String,
    val designation: String,
    val quantity: Int,
    val minimumQuantity: Int
)
