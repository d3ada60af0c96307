/*
 * Reports a finished PDF export. On success it records an EXPORT_PDF action for the sale under the
 * operator code, then shows a confirmation. On failure it only shows the error.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState

import com.lanvotro.lite.data.LocalSalesRepository

suspend fun exportPdf(
    result: Result<Unit>,
    repository: LocalSalesRepository,
    saleId: String,
    operatorCode: String,
    snackbar: SnackbarHostState,
) {
    if (result.isSuccess) {
        repository.recordSaleDocumentAction(saleId, "EXPORT_PDF", operatorCode)
        snackbar.showSnackbar("PDF enregistré")
    } else {
        snackbar.showSnackbar("Export PDF impossible : ${result.exceptionOrNull()?.message ?: "erreur inconnue"}")
    }
}
