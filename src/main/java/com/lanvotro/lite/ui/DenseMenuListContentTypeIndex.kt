package com.lanvotro.lite.ui

/**
 * Résout le type par position, puis délègue.
 */
class DenseMenuListContentTypeIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
