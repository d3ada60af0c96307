package com.lanvotro.lite.ui

/**
 * Maps a list index to the key of the item at that index; an out-of-range index throws.
 */
class HardwareRouteItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
