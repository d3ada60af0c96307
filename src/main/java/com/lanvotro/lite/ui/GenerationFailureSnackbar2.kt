/*
 * Builds the same generation-failure text as generationFailureSnackbar, falling back to the
 * exception's simple class name when there is no message.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun generationFailureSnackbar2(snackbar: SnackbarHostState, e: Throwable) {
    snackbar.showSnackbar("Échec de génération : ${e.message ?: e.javaClass.simpleName}")
}
