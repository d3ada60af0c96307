/*
 * Shows a snackbar saying whether a PDF export Result succeeded or failed.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showPdfExportResult(snackbar: SnackbarHostState, result: Result<*>) {
    if (result.isSuccess) {
        snackbar.showSnackbar("Rapport PDF enregistré")
    } else {
        // On failure, shows the exception's message, or a fixed text if it has none.
        snackbar.showSnackbar(result.exceptionOrNull()?.message ?: "Export PDF impossible")
    }
}
