/*
 * Acts as a no-argument callback that deactivates one production sector for the given operator. On
 * success it bumps the shared refresh counter; on failure it shows the error message in a
 * snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState

import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.RestaurantProductionSectorEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SectorDeactivationAction(
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val sector: RestaurantProductionSectorEntity,
    private val operatorCode: String,
    private val refresh: MutableIntState,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // Returns at once, so the repository call and snackbar run later in the scope and stop if
        // it is cancelled.
        scope.launch {
            runCatching {
                repository.deactivateRestaurantProductionSector(sector.id, operatorCode)
            }
                .onSuccess { refresh.intValue += 1 }
                .onFailure { error -> snackbar.showSnackbar(error.message ?: "Erreur") }
        }
    }
}
