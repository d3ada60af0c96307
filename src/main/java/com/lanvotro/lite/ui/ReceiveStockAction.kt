/*
 * Records a stock receipt through the repository, passing the item, location, quantity, reference,
 * note and operator code unchanged. It then shows either a confirmation or the error message in a
 * snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.LocalSalesRepository

import kotlinx.coroutines.CoroutineScope

internal class ReceiveStockAction(
    private val repository: LocalSalesRepository,
    private val item: String,
    private val loc: String,
    private val qty: Int,
    private val ref: String,
    private val note: String,
    private val operatorCode: String,
    private val snackbar: SnackbarHostState,
    private val refresh: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            repository.receiveStock(item, loc, qty, ref, note, operatorCode)
        }.onSuccess {
            // Only a successful receipt increments the refresh counter. Because showSnackbar
            // suspends, invoke returns only after the message is dismissed.
            refresh.value = refresh.value + 1
            snackbar.showSnackbar("Entrée de stock enregistrée")
        }.onFailure {
            snackbar.showSnackbar(it.message ?: "Erreur")
        }
    }
}
