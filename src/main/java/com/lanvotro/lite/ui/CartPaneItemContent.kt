/*
 * Renders one cart row of a lazy list by index. The entry at that index supplies the item id and
 * quantity, and the catalog map supplies the item. CartLineContent then draws the row inside an
 * elevated card, with the quantity and removal callbacks and the two permission flags passed
 * through unchanged.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import com.lanvotro.lite.data.CatalogItemEntity

internal class CartPaneItemContent(
    private val items: List<Map.Entry<String, Int>>,
    private val catalog: Map<String, CatalogItemEntity>,
    private val currency: String,
    private val onRemoveOne: (String) -> Unit,
    private val canModifyQuantity: Boolean,
    private val onAddOne: (String) -> Unit,
    private val onRemoveLine: (String) -> Unit,
    private val canRemoveLine: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, because an out-of-range index throws instead of
        // rendering nothing.
        val entry = items[index]
        val itemId = entry.key
        val qty = entry.value
        // Lines whose item is missing from the catalog are not shown.
        catalog[itemId]?.let { item ->
            ElevatedCard {
                CartLineContent(
                    item = item,
                    currency = currency,
                    qty = qty,
                    onRemoveOne = onRemoveOne,
                    itemId = itemId,
                    canModifyQuantity = canModifyQuantity,
                    onAddOne = onAddOne,
                    onRemoveLine = onRemoveLine,
                    canRemoveLine = canRemoveLine,
                )
            }
        }
    }
}
