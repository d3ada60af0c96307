/*
 * Turns an index into the key computed from the stay at it.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.HotelLocalStayEntity

class HotelStaysKeyAt(
    private val key: (Any) -> Any,
    private val items: List<HotelLocalStayEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
