/*
 * Maps a list index to the content type of the cart entry at that index.
 */
package com.lanvotro.lite.ui

private class CartPaneItemContentType(
    private val contentType: (Map.Entry<String, Int>) -> Any?,
    private val items: List<Map.Entry<String, Int>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
