/*
 * Shows one pump-reading row as a selection card. The card's handler, a remembered
 * StationReadingUseAction, selects that reading as the context.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.StationLocalReadingEntity
import kotlinx.coroutines.CoroutineScope

internal class StationLocalReadingsItemContent(
    private val items: List<StationLocalReadingEntity>,
    private val coroutineScope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val onUseContext: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        // The handler is rebuilt only when the scope, the reading, the repository or the callback
        // changes.
        val onAction = remember(coroutineScope, item, repository, onUseContext) {
            StationReadingUseAction(coroutineScope, item, repository, onUseContext)
        }
        ContextSelectionCard(
            title = "${item.pumpCode} · ${item.productLabel}",
            subtitle = "${item.openingIndex} → ${item.closingIndex} · ${"%.3f".format(item.liters)} L",
            action = "Utiliser pompe",
            onSelect = onAction
        )
    }
}
