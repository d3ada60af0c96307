/*
 * Saves the two restaurant production toggles through the repository. On success it bumps the
 * shared refresh counter and shows a confirmation snackbar. Any thrown error is caught, and its
 * message, or a fallback, is shown instead.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.LocalSalesRepository

private class RestaurantProductionConfigSaver(
    private val repository: LocalSalesRepository,
    private val operatorCode: String,
    private val productionEnabled: MutableState<Boolean>,
    private val ticketEnabled: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val refresh: MutableIntState,
) {
    /**
     * Suspends until the snackbar is dismissed, because showSnackbar waits for dismissal.
     */
    suspend fun save() {
        runCatching {
            repository.saveRestaurantProductionConfig(
                productionEnabled.value,
                ticketEnabled.value,
                operatorCode,
            )
        }
            .onSuccess {
                // The counter changes only after the save has succeeded.
                refresh.intValue += 1
                snackbar.showSnackbar("Configuration enregistrée")
            }
            .onFailure { error -> snackbar.showSnackbar(error.message ?: "Erreur") }
    }
}
