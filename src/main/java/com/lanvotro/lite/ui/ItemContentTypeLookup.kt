package com.lanvotro.lite.ui

import com.lanvotro.lite.data.VariantDimensionEntity

/**
 * Maps a lazy-list index to its item's content type; index must lie within items.
 */
class ItemContentTypeLookup(
    private val contentType: (VariantDimensionEntity) -> Any?,
    private val items: List<VariantDimensionEntity>
) : (Int) -> Any? {
    // Resolves the content type of the item at the given lazy-list index.
    override fun invoke(index: Int): Any? = contentType(items[index])
}
