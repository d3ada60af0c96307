/*
 * Runs the deactivation of one inventory location as a suspending call, then reports the outcome
 * in a snackbar and increments a shared counter. Any composition that reads the counter
 * recomposes.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.LocalSalesRepository

import kotlinx.coroutines.CoroutineScope

internal class DeactivateLocationAction(
    private val repository: LocalSalesRepository,
    private val id: String,
    private val operatorCode: String,
    private val snackbar: SnackbarHostState,
    private val refresh: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            repository.deactivateInventoryLocation(id, operatorCode)
        }.onSuccess {
            // The counter changes only on success, so a failed deactivation leaves readers of it
            // untouched. showSnackbar suspends until the message is dismissed.
            refresh.value = refresh.value + 1
            snackbar.showSnackbar("Dépôt désactivé")
        }.onFailure {
            snackbar.showSnackbar(it.message ?: "Erreur")
        }
    }
}
