/*
 * Picks a snackbar text from a Result: a fixed confirmation on success, otherwise a failure text
 * carrying the exception's message.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun requestSaveResultSnackbar(snackbar: SnackbarHostState, result: Result<*>) {
    val message = if (result.isSuccess) {
        "Demande d'activation enregistrée."
    } else {
        "Échec d'enregistrement : ${result.exceptionOrNull()?.message}"
    }
    // showSnackbar suspends until the snackbar is dismissed, so the caller resumes only after
    // that.
    snackbar.showSnackbar(message)
}
