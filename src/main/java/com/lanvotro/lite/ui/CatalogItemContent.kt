/*
 * Draws one catalog entry as an elevated card in a lazy list. It takes the entry by index from a
 * shared list and its barcodes from shared state keyed by item id. Because barcodesByItem.value is
 * read during composition, the card recomposes whenever that map is replaced.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvotro.lite.data.CatalogItemEntity

class CatalogItemContent(
    private val items: List<Any?>,
    private val barcodesByItem: MutableState<Map<String, List<String>>>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The cast throws ClassCastException if the item at this index is not a CatalogItemEntity.
        val entity = items[index] as CatalogItemEntity
        ElevatedCard {
            Column(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(entity.designation, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                // The type is lowercased and its first letter capitalised, so "PRODUCT" shows as
                // "Product"; a blank id shows as "-".
                Text(
                    "${entity.itemType.lowercase().replaceFirstChar { it.uppercase() }} | Clave: ${entity.id.ifBlank { "-" }}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // A missing entry and an empty list both show "Barras: -"; otherwise the codes are
                // joined with commas.
                Text(
                    "Barras: " + barcodesByItem.value[entity.id].orEmpty().ifEmpty { listOf("-") }.joinToString(", "),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
