/*
 * Gets a lazy-list item's content type from its index through the given selector.
 */
package com.lanvotro.lite.ui

internal fun <T> boutiqueItemContentType(items: List<T>, contentType: (T) -> Any?, index: Int): Any? {
    return contentType(items[index])
}
