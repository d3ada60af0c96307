/*
 * Key function that ignores its argument and always returns null.
 */
package com.lanvotro.lite.ui

object HotelStaysDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
