package com.lanvotro.lite.ui

/**
 * Ignores its argument and always returns null.
 */
object HotelRoomsDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
