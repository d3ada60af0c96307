/*
 * Adapts a per-item content-type function to take list indices.
 */
package com.lanvotro.lite.ui

internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
