/*
 * Reports a failed license import in a snackbar, using the exception's simple class name when its
 * message is null.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun licenseImportFailureSnackbar(snackbar: SnackbarHostState, e: Throwable) {
    snackbar.showSnackbar("Import impossible : ${e.message ?: e.javaClass.simpleName}")
}
