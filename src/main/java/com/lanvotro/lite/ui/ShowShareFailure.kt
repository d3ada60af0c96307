/*
 * Shows a sharing error's message in a snackbar, with a fallback text.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState

private suspend fun showShareFailure(snackbar: SnackbarHostState, error: Throwable) {
    snackbar.showSnackbar(error.message ?: "Partage impossible")
}
