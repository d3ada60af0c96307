/*
 * Asks the repository to create an inventory transfer of qty units of one item between two
 * locations. On success the refresh counter rises and a snackbar confirms the draft; otherwise the
 * error is shown.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun createInventoryTransferAction(
    repository: LocalSalesRepository,
    fromLocationId: String,
    toLocationId: String,
    itemCode: String,
    qty: Int,
    justification: String?,
    createdBy: String,
    snackbar: SnackbarHostState,
    refreshToken: MutableState<Int>
) {
    runCatching {
        // A null justification reaches the repository as an empty string.
        repository.createInventoryTransfer(fromLocationId, toLocationId, itemCode, qty, justification.orEmpty(), createdBy)
    }.onSuccess {
        refreshToken.value += 1
        snackbar.showSnackbar("Transfert créé en DRAFT")
    }.onFailure {
        // An exception without a message falls back to the generic label.
        snackbar.showSnackbar(it.message ?: "Erreur")
    }
}
