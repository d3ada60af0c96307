/*
 * Turns an item-based key function into an index-based one over the closure list.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.ImmutableDayClosureEntity

class ClosureItemKey(
    private val key: (Any?) -> Any,
    private val items: List<ImmutableDayClosureEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
