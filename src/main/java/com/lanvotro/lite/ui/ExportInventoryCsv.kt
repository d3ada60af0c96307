/*
 * Writes the pending CSV text to the chosen URI on the IO dispatcher, then shows a success or
 * error snackbar.
 */
package com.lanvotro.lite.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportInventoryCsv(
    context: Context,
    uri: Uri,
    pendingCsv: MutableState<String>,
    snackbar: SnackbarHostState,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            writeInventoryCsv(context, uri, pendingCsv)
        }
    }.onSuccess { snackbar.showSnackbar("CSV enregistré") }.onFailure { e -> snackbar.showSnackbar(e.message ?: "Export CSV impossible") }
    // Cleared after either outcome, once the snackbar call returns.
    pendingCsv.value = ""
}
