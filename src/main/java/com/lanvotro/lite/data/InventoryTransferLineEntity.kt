package com.lanvotro.lite.data

/**
 * Points to its transfer and item by id strings only, not by object reference.
 */
data class InventoryTransferLineEntity(
    val id: String,
    val transferId: String,
    val itemId: String,
    val quantity: Int
)
