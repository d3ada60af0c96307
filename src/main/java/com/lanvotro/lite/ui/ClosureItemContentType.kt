/*
 * Turns an item-based content-type function into an index-based one over the closure list.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.ImmutableDayClosureEntity

class ClosureItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<ImmutableDayClosureEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
