/*
 * Shows a fixed French snackbar confirming that a new activation request was copied.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun activationRequestCopiedSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Nouvelle demande d'activation copiée.")
}
