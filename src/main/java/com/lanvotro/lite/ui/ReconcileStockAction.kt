/*
 * Records a counted quantity for an item at a location through the repository, with a reason and
 * operator code, then reports success or failure in a snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.LocalSalesRepository

import kotlinx.coroutines.CoroutineScope

internal class ReconcileStockAction(
    private val repository: LocalSalesRepository,
    private val item: String,
    private val loc: String,
    private val counted: Int,
    private val reason: String,
    private val operatorCode: String,
    private val snackbar: SnackbarHostState,
    private val refresh: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            repository.reconcileStock(item, loc, counted, reason, operatorCode)
        }.onSuccess {
            refresh.value = refresh.value + 1
            snackbar.showSnackbar("Réconciliation enregistrée")
        }.onFailure {
            // A failure that has no message falls back to the generic "Erreur" text, and the
            // refresh counter stays unchanged.
            snackbar.showSnackbar(it.message ?: "Erreur")
        }
    }
}
