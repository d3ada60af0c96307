/*
 * Loads a sale's receipt text on the given coroutine scope. On success it puts the sale id and
 * that text into two Compose states for display, then records a PREVIEW document action under the
 * operator code. If loading the text fails, the snackbar shows the error message, or a fixed
 * fallback when the message is null.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.SaleEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PreviewSaleLauncher(
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val entity: SaleEntity,
    private val operatorCode: String,
    private val previewSaleId: MutableState<String>,
    private val previewText: MutableState<String>,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching { repository.saleReceiptText(entity.id) }
                .onSuccess { text ->
                    previewSaleId.value = entity.id
                    previewText.value = text
                    repository.recordSaleDocumentAction(entity.id, "PREVIEW", operatorCode)
                }.onFailure { error ->
                    snackbar.showSnackbar(error.message ?: "Ticket introuvable")
                }
        }
    }
}
