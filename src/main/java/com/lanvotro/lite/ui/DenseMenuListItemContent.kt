/*
 * Draws the catalog item at a list index as a clickable card showing its already-ordered quantity;
 * tapping the card hands the item to onAdd.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import com.lanvotro.lite.data.CatalogItemEntity

class DenseMenuListItemContent(
    private val items: List<CatalogItemEntity>,
    private val grouped: Map<String, Int>,
    private val onAdd: (CatalogItemEntity) -> Unit,
    private val currency: String,
) {

    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item = items[index]
        // Items absent from grouped show a quantity of 0, so unordered entries still render.
        val lineQty = grouped[item.id] ?: 0
        ElevatedCard(
            onClick = { onAdd(item) },
        ) {
            MenuItemCardBody(item, currency, lineQty)
        }
    }
}
