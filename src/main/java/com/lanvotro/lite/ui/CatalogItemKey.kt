/*
 * Maps an index to a list key by applying key to its item.
 */
package com.lanvotro.lite.ui

class CatalogItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
