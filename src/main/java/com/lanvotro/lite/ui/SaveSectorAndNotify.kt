/*
 * Saves a new production sector from the form fields through the repository. On success it clears
 * the form, bumps the refresh counter and confirms in a snackbar; on failure it shows the error
 * message in the snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun saveSectorAndNotify(
    repository: LocalSalesRepository,
    operatorCode: String,
    sectorCode: MutableState<String>,
    sectorName: MutableState<String>,
    selectedPrinter: MutableState<String>,
    selectedKds: MutableState<String>,
    sectorOrder: MutableState<String>,
    snackbar: SnackbarHostState,
    refresh: MutableIntState,
) {
    runCatching {
        // The id is passed as null. A blank or non-numeric order such as "abc" falls back to sort
        // order 50.
        repository.saveRestaurantProductionSector(
            id = null,
            code = sectorCode.value,
            name = sectorName.value,
            printerDeviceId = selectedPrinter.value,
            kdsDeviceId = selectedKds.value,
            sortOrder = sectorOrder.value.toIntOrNull() ?: 50,
            operatorCode = operatorCode,
        )
    }.onSuccess {
        sectorCode.value = ""
        sectorName.value = ""
        selectedPrinter.value = ""
        selectedKds.value = ""
        // The bumped counter is the signal for readers of refresh to reload. The snackbar comes
        // last because showSnackbar suspends until it is dismissed.
        refresh.intValue = refresh.intValue + 1
        snackbar.showSnackbar("Secteur enregistré")
    }.onFailure { err ->
        snackbar.showSnackbar(err.message ?: "Erreur")
    }
}
