/*
 * Cancels an inventory transfer through the repository, then either bumps the refresh counter and
 * confirms, or shows the failure message in the snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun cancelInventoryTransferAction(
    repository: LocalSalesRepository,
    transferId: String,
    operatorCode: String,
    snackbar: SnackbarHostState,
    refreshToken: MutableState<Int>
) {
    runCatching {
        repository.cancelInventoryTransfer(transferId, operatorCode)
    }.onSuccess {
        // Bumped before showSnackbar, which suspends until the snackbar is dismissed, so observers
        // of this counter reload without waiting.
        refreshToken.value += 1
        snackbar.showSnackbar("Transfert annulé")
    }.onFailure {
        snackbar.showSnackbar(it.message ?: "Erreur")
    }
}
