package com.lanvotro.lite.ui

object HotelStaysDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument and always returns null.
     */
    override fun invoke(it: Any?): Any? = null
}
