/*
 * Lets a per-item span rule serve a lazy grid that asks by index, passing the span scope along
 * with the catalog item at that index.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.lanvotro.lite.data.CatalogItemEntity

private class CatalogGridItemSpan(
    private val span: (LazyGridItemSpanScope, CatalogItemEntity) -> GridItemSpan,
    private val items: List<CatalogItemEntity>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
