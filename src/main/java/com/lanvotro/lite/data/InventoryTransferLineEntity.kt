/*
 * Room entity for one item quantity within a transfer.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * transferId matches a transfer's id by value only, since no foreign key is declared; the index
 * serves fetching a transfer's lines.
 */
@Entity(
    tableName = "inventory_transfer_lines",
    indices = [
        Index(value = ["transferId", "itemId"])
    ]
)
data class InventoryTransferLineEntity(
    @PrimaryKey val id: String,
    val transferId: String,
    val itemId: String,
    val quantity: Int
)
