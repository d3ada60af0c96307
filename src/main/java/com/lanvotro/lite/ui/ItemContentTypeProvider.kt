/*
 * Adapts a per-item content-type function into a lookup by index into the given list.
 */
package com.lanvotro.lite.ui

/** @suppress */
private class ItemContentTypeProvider<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
