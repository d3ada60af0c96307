/*
 * Records receipt of a transfer through the repository, then refreshes observers and confirms, or
 * reports the failure.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun receiveInventoryTransferAction(
    repository: LocalSalesRepository,
    transferId: String,
    operatorCode: String,
    snackbar: SnackbarHostState,
    refreshToken: MutableState<Int>
) {
    runCatching {
        repository.receiveInventoryTransfer(transferId, operatorCode)
    }.onSuccess {
        // Raised only after the repository call returns without throwing.
        refreshToken.value += 1
        snackbar.showSnackbar("Transfert réceptionné")
    }.onFailure {
        // Shows the exception's message, or a generic label if it has none.
        snackbar.showSnackbar(it.message ?: "Erreur")
    }
}
