/*
 * Returns the content type of the item at an index. An out-of-range index throws.
 */
package com.lanvotro.lite.ui

private class InventoryLocationsContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
