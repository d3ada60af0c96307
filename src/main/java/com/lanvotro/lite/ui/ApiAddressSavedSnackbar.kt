/*
 * Shows a fixed French snackbar confirming that the API address was saved.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun apiAddressSavedSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Adresse API enregistrée pour l'UI et la synchronisation.")
}
