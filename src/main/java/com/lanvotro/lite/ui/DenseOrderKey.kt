package com.lanvotro.lite.ui

/**
 * Délègue [invoke] vers un [key] lambda.
 */
class DenseOrderKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * The item is looked up first, so index must lie within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
