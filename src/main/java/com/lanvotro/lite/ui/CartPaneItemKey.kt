/*
 * Maps a list index to the key computed for the cart entry there.
 */
package com.lanvotro.lite.ui

private class CartPaneItemKey(
    private val key: (Map.Entry<String, Int>) -> Any,
    private val items: List<Map.Entry<String, Int>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
