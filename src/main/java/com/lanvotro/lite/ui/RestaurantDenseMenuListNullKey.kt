package com.lanvotro.lite.ui

/**
 * Returns null for every argument.
 */
private object RestaurantDenseMenuListNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
