/*
 * Pairs one ticket row with a list of line rows as a plain value.
 */
package com.lanvotro.lite.data

data class RestaurantKitchenTicketSnapshot(
    val ticket: RestaurantKitchenTicketEntity,
    val lines: List<RestaurantKitchenTicketLineEntity>
)
