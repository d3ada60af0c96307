/*
 * Reports a generation failure in a snackbar, using the exception's simple class name when it has
 * no message.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun generationFailureSnackbar(snackbar: SnackbarHostState, e: Throwable) {
    snackbar.showSnackbar("Échec de génération : ${e.message ?: e.javaClass.simpleName}")
}
