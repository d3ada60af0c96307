/*
 * Maps an index to the key of items[index] through the given function.
 */
package com.lanvotro.lite.ui

class IndexedItemKey(val key: Function1<Any?, Any?>, val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
