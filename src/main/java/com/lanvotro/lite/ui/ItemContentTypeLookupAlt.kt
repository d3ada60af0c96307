package com.lanvotro.lite.ui

import com.lanvotro.lite.data.VariantDimensionEntity

/**
 * Same index-to-content-type mapping as ItemContentTypeLookup; index must lie within items.
 */
class ItemContentTypeLookupAlt(
    private val contentType: (VariantDimensionEntity) -> Any?,
    private val items: List<VariantDimensionEntity>
) : (Int) -> Any? {
    // Resolves the content type of the item at the given lazy-list index.
    override fun invoke(index: Int): Any? = contentType(items[index])
}
