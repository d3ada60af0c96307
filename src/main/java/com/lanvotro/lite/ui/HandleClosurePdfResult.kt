/*
 * Reports a closure PDF export result. A failure shows its message and stops, and a success
 * records an EXPORT_PDF action before confirming.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun handleClosurePdfResult(
    result: Result<*>,
    repository: LocalSalesRepository,
    closureId: String,
    operatorCode: String,
    snackbar: SnackbarHostState,
) {
    if (result.isFailure) {
        val reason = result.exceptionOrNull()?.message ?: "erreur inconnue"
        snackbar.showSnackbar("Export PDF impossible : $reason")
        // Returning here keeps failed exports out of the action record.
        return
    }
    repository.recordDayClosureDocumentAction(closureId, "EXPORT_PDF", operatorCode)
    snackbar.showSnackbar("Rapport PDF enregistré")
}
