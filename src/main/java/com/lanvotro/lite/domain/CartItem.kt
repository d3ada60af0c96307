/*
 * One sold line, with its quantity, per-unit amount in minor units and type.
 */
package com.lanvotro.lite.domain

data class CartItem(
    val itemId: String,
    val designation: String,
    val quantity: Int,
    val unitAmountMinor: Long,
    val currency: String,
    val itemType: ItemType
)
