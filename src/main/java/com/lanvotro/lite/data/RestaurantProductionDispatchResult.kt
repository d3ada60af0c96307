/*
 * Bundles the ticket, line and total quantity counts with a message as one value.
 */
package com.lanvotro.lite.data

data class RestaurantProductionDispatchResult(
    val ticketCount: Int,
    val lineCount: Int,
    val totalQuantity: Int,
    val message: String
)
