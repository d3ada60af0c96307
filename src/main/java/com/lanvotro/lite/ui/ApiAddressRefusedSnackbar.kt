/*
 * Shows the error's message in a snackbar, or a fixed refusal text when the message is null.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun apiAddressRefusedSnackbar(snackbar: SnackbarHostState, e: Throwable) {
    snackbar.showSnackbar(e.message ?: "Adresse refusée.")
}
