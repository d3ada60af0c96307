/*
 * Maps an index to the content type computed from the stay at that position.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.HotelLocalStayEntity

class HotelStaysContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<HotelLocalStayEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
