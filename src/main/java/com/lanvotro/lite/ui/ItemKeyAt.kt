/*
 * Turns a list index into the key computed for that item.
 */
package com.lanvotro.lite.ui

internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
