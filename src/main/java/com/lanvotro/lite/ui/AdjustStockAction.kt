/*
 * Applies a signed stock change with a note to one catalog item through the repository, then
 * reports success or failure in a snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import com.lanvotro.lite.data.LocalSalesRepository

internal class AdjustStockAction(
    private val repository: LocalSalesRepository,
    private val itemId: String,
    private val delta: Int,
    private val note: String,
    private val snackbar: SnackbarHostState,
) {
    suspend operator fun invoke() {
        runCatching {
            repository.adjustStock(itemId, delta, note)
        }.onSuccess {
            snackbar.showSnackbar("Stock ajusté")
        }.onFailure {
            // The fixed text is shown only when the exception carries no message of its own.
            snackbar.showSnackbar(it.message ?: "Ajustement impossible")
        }
    }
}
