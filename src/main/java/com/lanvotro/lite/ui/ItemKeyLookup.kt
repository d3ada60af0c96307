package com.lanvotro.lite.ui

import com.lanvotro.lite.data.VariantDimensionEntity

/**
 * Keys must differ between items, because lazy lists reject duplicate keys.
 */
class ItemKeyLookup(
    private val key: (VariantDimensionEntity) -> Any,
    private val items: List<VariantDimensionEntity>
) : (Int) -> Any {
    // Resolves the stable key of the item at the given lazy-list index.
    override fun invoke(index: Int): Any = key(items[index])
}
