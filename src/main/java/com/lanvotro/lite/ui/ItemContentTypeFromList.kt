/*
 * Returns contentType of the item at the given index in items.
 */
package com.lanvotro.lite.ui

internal class ItemContentTypeFromList<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
