/*
 * Maps a grid index to the content type of the catalog item at that index.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.CatalogItemEntity

private class CatalogGridContentType(
    private val contentType: (CatalogItemEntity) -> Any?,
    private val items: List<CatalogItemEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
