package com.lanvotro.lite.data

/**
 * Refers to its ticket only through the ticketId string, not an object reference.
 */
data class RestaurantKitchenTicketLineEntity(
    val id: String,
    val ticketId: String,
    val orderContextKey: String,
    val itemId: String,
    val designationSnapshot: String,
    val quantity: Int
)
