/*
 * Room table of ticket lines, each a quantity of one item tied to a ticket by ticketId.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexing orderContextKey with itemId finds an item's lines per order context without a ticket
 * join.
 */
@Entity(
    tableName = "restaurant_kitchen_ticket_lines",
    indices = [
        Index(value = ["orderContextKey", "itemId"]),
        Index(value = ["ticketId"])
    ]
)
data class RestaurantKitchenTicketLineEntity(
    @PrimaryKey val id: String,
    val ticketId: String,
    val orderContextKey: String,
    val itemId: String,
    val designationSnapshot: String,
    val quantity: Int
)
