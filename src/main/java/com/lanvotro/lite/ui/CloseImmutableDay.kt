/*
 * Asks the repository to close the current day for one register and operator, then hides the
 * confirmation dialog, clears its text and bumps the refresh counter on success, or shows the
 * error message on failure.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun closeImmutableDay(
    repository: LocalSalesRepository, registerCode: String, operatorCode: String,
    snackbar: SnackbarHostState,
    showCloseConfirm: MutableState<Boolean>, confirmationText: MutableState<String>,
    refresh: MutableState<Int>, closing: MutableState<Boolean>,
) {
    runCatching { repository.closeCurrentImmutableDay(registerCode, operatorCode, operatorCode) }
        .onSuccess {
            showCloseConfirm.value = false
            confirmationText.value = ""
            // Incrementing changes the value, so readers of this state see a new number.
            refresh.value += 1
            snackbar.showSnackbar("Clôture immuable enregistrée")
        }.onFailure { error ->
            snackbar.showSnackbar(error.message ?: "Clôture impossible")
        }
    // This runs after either branch, so the closing flag resets whether or not the close
    // succeeded.
    closing.value = false
}
