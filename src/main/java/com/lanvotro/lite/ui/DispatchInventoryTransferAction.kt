/*
 * Marks a transfer as dispatched through the repository, then refreshes observers and confirms, or
 * reports the failure.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun dispatchInventoryTransferAction(
    repository: LocalSalesRepository,
    transferId: String,
    operatorCode: String,
    snackbar: SnackbarHostState,
    refreshToken: MutableState<Int>
) {
    runCatching {
        repository.dispatchInventoryTransfer(transferId, operatorCode)
    }.onSuccess {
        // Any state reading this counter sees a new value and can reload the transfer list.
        refreshToken.value += 1
        snackbar.showSnackbar("Transfert expédié")
    }.onFailure {
        // Uses the exception's message when present, otherwise a generic label.
        snackbar.showSnackbar(it.message ?: "Erreur")
    }
}
