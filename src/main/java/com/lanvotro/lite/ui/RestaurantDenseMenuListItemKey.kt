/*
 * Turns an item key function into an index key function by reading items[index] first.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.CatalogItemEntity

internal class RestaurantDenseMenuListItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<CatalogItemEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
