/*
 * Key function that ignores its argument and always returns null.
 */
package com.lanvotro.lite.ui

object HotelRoomsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
