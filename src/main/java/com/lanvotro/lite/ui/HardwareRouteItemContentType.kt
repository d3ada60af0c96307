package com.lanvotro.lite.ui

/**
 * Maps a list index to the content type of the item at that index; null items are allowed.
 */
class HardwareRouteItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
