/*
 * Returns the content type computed for the item at an index.
 */
package com.lanvotro.lite.ui

internal class ItemContentTypeAtAlt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
