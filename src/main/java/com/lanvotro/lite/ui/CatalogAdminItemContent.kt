/*
 * Renders one catalog item as a clickable card in a lazy list. It looks up the item's category and
 * tax labels in the shared state lists and uses placeholder labels when nothing matches. A click
 * is handled by an EditItemAction built from the item and the editing and editorOpen states.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanvotro.lite.data.CatalogCategoryEntity
import com.lanvotro.lite.data.CatalogItemEntity
import com.lanvotro.lite.data.CatalogItemMediaEntity
import com.lanvotro.lite.data.TaxDefinitionEntity

internal class CatalogAdminItemContent(
    private val items: List<CatalogItemEntity>,
    private val categories: MutableState<List<CatalogCategoryEntity>>,
    private val taxes: MutableState<List<TaxDefinitionEntity>>,
    private val editing: MutableState<CatalogItemEntity?>,
    private val editorOpen: MutableState<Boolean>,
    private val mediaByItem: MutableState<Map<String, CatalogItemMediaEntity?>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws here.
        val item = items[index]
        // Linear search by id on each recomposition; a categoryId with no matching category shows
        // the placeholder.
        val categoryName = categories.value.firstOrNull { it.id == item.categoryId }?.name ?: "Sans catégorie"
        val taxName = taxes.value.firstOrNull { it.id == item.taxId }?.name ?: "Sans taxe"
        // Keyed on item, so the click handler is rebuilt only when a different item lands at this
        // index.
        val edit = remember(item) { EditItemAction(item, editing, editorOpen) }
        ElevatedCard(onClick = edit) { CatalogItemCardContent(item, mediaByItem, categoryName, taxName) }
    }
}
