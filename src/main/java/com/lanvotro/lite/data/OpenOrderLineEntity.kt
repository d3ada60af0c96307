/*
 * Room table row for one line of an open order: an item and its quantity under an orderId.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "open_order_lines",
    indices = [
        Index(value = ["orderId"])
    ]
)
data class OpenOrderLineEntity(
    @PrimaryKey val id: String,
    val orderId: String,
    val itemId: String,
    val quantity: Int,
)
