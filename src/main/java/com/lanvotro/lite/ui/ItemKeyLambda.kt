/*
 * Adapts a per-item key function to take list indices.
 */
package com.lanvotro.lite.ui

internal class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
