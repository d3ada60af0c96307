/*
 * Turns an item-based contentType function into an index-based one through items[index].
 */
package com.lanvotro.lite.ui

class IndexedItemContentType(val contentType: Function1<Any?, Any?>, val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
