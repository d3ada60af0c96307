/*
 * A key function that returns null for every item, whatever its value.
 */
package com.lanvotro.lite.ui

internal object RestaurantDenseMenuListNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
