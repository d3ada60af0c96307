/*
 * Draws one sale row of a list by its index. It looks up the sale in items and renders a
 * SaleDocumentsCardContent inside an ElevatedCard. The class holds every dependency and
 * MutableState the card needs, so one instance can serve as the per-index content of a list. Every
 * row then receives the same preview, PDF export and cancellation state objects.
 */
package com.lanvotro.lite.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.SaleEntity

import kotlinx.coroutines.CoroutineScope

/**
 * items must be the list whose indices are passed to invoke. All constructor values are fixed for
 * the instance, so a changed list or operator needs a new SaleItemContent.
 */
internal class SaleItemContent(
    private val items: List<SaleEntity>,
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val pdfExportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
    private val operatorCode: String,
    private val canCancelValidatedSale: Boolean,
    private val cancelledSaleIds: MutableState<Set<String>>,
    private val previewSaleId: MutableState<String>,
    private val previewText: MutableState<String>,
    private val snackbar: SnackbarHostState,
    private val pdfExportText: MutableState<String>,
    private val pdfExportSaleId: MutableState<String>,
    private val cancellationTarget: MutableState<SaleEntity?>,
    private val cancellationReason: MutableState<String>,
) {
    @Composable
    operator fun invoke(index: Int) {
        // An index outside items throws here, so the caller's item count must equal items.size.
        val sale: SaleEntity = items[index]
        // A new SaleDocumentsCardContent is built for this row's sale on each recomposition.
        ElevatedCard {
            SaleDocumentsCardContent(
                sale = sale,
                scope = scope,
                repository = repository,
                pdfExportLauncher = pdfExportLauncher,
                context = context,
                operatorCode = operatorCode,
                canCancelValidatedSale = canCancelValidatedSale,
                cancelledSaleIds = cancelledSaleIds,
                previewSaleId = previewSaleId,
                previewText = previewText,
                snackbar = snackbar,
                pdfExportText = pdfExportText,
                pdfExportSaleId = pdfExportSaleId,
                cancellationTarget = cancellationTarget,
                cancellationReason = cancellationReason,
            )
        }
    }
}
