/*
 * Turns a lazy-list index into the content type of the item at that index.
 */
package com.lanvotro.lite.ui

internal class FirstListContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
