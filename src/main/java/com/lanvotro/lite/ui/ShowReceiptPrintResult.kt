/*
 * Shows a snackbar for a system print attempt: a fixed text on success, otherwise the exception
 * message or a fallback.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState

internal suspend inline fun showReceiptPrintResult(
    result: Result<Unit>,
    snackbar: SnackbarHostState,
) {
    val message = if (result.isSuccess) {
        "Dialogue d'impression système ouvert"
    } else {
        result.exceptionOrNull()?.message ?: "Impression système indisponible"
    }
    snackbar.showSnackbar(message)
}
