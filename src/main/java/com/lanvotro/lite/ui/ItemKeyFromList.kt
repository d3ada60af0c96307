/*
 * Returns the key computed by key for the item at the given index.
 */
package com.lanvotro.lite.ui

internal class ItemKeyFromList<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
