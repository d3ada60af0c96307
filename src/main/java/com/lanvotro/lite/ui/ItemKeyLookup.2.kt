/*
 * Maps a list index to that item's key; an index outside the list throws.
 */
package com.lanvotro.lite.ui

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
