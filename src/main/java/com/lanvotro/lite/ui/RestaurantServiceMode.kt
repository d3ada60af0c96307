/*
 * Restaurant service modes, each with a French display label.
 */
package com.lanvotro.lite.ui

internal enum class RestaurantServiceMode(val label: String) {
    TABLE("Tables"),
    DIRECT("Direct"),
    DELIVERY("Livraison")
}
