/*
 * Gets a lazy-list item's key from its index through the given key selector.
 */
package com.lanvotro.lite.ui

internal fun <T> boutiqueItemKey(items: List<T>, key: (T) -> Any, index: Int): Any {
    return key(items[index])
}
