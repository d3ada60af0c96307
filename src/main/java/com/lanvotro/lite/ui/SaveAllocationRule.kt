/*
 * Creates a new sales allocation rule in the repository. On success it bumps the shared refresh
 * counter and confirms in a snackbar; on failure it shows the error message or a fallback.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun saveAllocationRule(
    repository: LocalSalesRepository,
    name: String,
    percentageBps: Int,
    sortOrder: Int,
    operatorCode: String,
    snackbar: SnackbarHostState,
    refresh: MutableIntState
) {
    runCatching {
        repository.saveSalesAllocationRule(null, name, percentageBps, sortOrder, operatorCode)
    }.onSuccess {
        // Bumped before the snackbar, because showSnackbar suspends until dismissed.
        refresh.intValue += 1
        snackbar.showSnackbar("Part de répartition enregistrée")
    }.onFailure {
        snackbar.showSnackbar(it.message ?: "Enregistrement impossible")
    }
}
