/*
 * Shows one school-fee row of a lazy list as a selection card. The row's entity is read by index.
 * A remembered SchoolFeeContextAction becomes the card's select handler. The subtitle joins the
 * class, the period, the formatted amount and a PAYÉ or DÛ label.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.SchoolLocalFeeEntity
import com.lanvotro.lite.domain.LocalFx
import kotlinx.coroutines.CoroutineScope

internal class SchoolLocalFeesItemContent(
    private val items: List<SchoolLocalFeeEntity>,
    private val coroutineScope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val onUseContext: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on all four inputs, so the handler is rebuilt only when one of them changes and
        // recompositions otherwise reuse it.
        val onAction = remember(coroutineScope, item, repository, onUseContext) {
            SchoolFeeContextAction(coroutineScope, item, repository, onUseContext)
        }
        ContextSelectionCard(
            title = item.studentName,
            subtitle = "${item.className} · ${item.period} · ${LocalFx.format(item.amountMinor, item.currency)} · ${if (item.paid) "PAYÉ" else "DÛ"}",
            action = "Utiliser élève",
            onSelect = onAction
        )
    }
}
