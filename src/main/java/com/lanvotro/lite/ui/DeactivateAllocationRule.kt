/*
 * Deactivates a sales allocation rule through the repository. On success it bumps a shared refresh
 * counter and confirms in a snackbar; on failure it shows the error message.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun deactivateAllocationRule(
    repository: LocalSalesRepository,
    id: String,
    operatorCode: String,
    snackbar: SnackbarHostState,
    refresh: MutableIntState
) {
    runCatching {
        repository.deactivateSalesAllocationRule(id, operatorCode)
    }.onSuccess {
        // Bumped before the snackbar, because showSnackbar suspends until the message is
        // dismissed.
        refresh.intValue += 1
        snackbar.showSnackbar("Part désactivée")
    }.onFailure {
        snackbar.showSnackbar(it.message ?: "Désactivation impossible")
    }
}
