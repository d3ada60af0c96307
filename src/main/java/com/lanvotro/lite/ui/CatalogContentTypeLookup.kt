/*
 * Looks up an index's content type by passing the item at that index to contentType.
 */
package com.lanvotro.lite.ui

class CatalogContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
