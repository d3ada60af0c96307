/*
 * Turns a lazy-list index into the key of the item at that index.
 */
package com.lanvotro.lite.ui

internal class FirstListKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
