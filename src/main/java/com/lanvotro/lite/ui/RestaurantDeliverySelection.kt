/*
 * Holds the customer, driver, delivery method and packaging chosen for one restaurant delivery,
 * each as an id, code and name, with base prices for the method and the packaging in USD cents.
 */
package com.lanvotro.lite.ui

internal data class RestaurantDeliverySelection(
    val contextId: String,
    val customerId: String,
    val customerCode: String,
    val customerName: String,
    val customerPhone: String,
    val customerEmail: String,
    val driverId: String,
    val driverCode: String,
    val driverName: String,
    val methodId: String,
    val methodCode: String,
    val methodName: String,
    val methodBaseUsdCents: Long,
    val packagingId: String,
    val packagingCode: String,
    val packagingName: String,
    val packagingBaseUsdCents: Long
)
