/*
 * Maps a grid index to the key computed for the catalog item there.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.CatalogItemEntity

private class CatalogGridItemKey(
    private val key: (CatalogItemEntity) -> Any,
    private val items: List<CatalogItemEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
