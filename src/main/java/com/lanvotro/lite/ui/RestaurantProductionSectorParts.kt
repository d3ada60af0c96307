/*
 * Compose pieces for the restaurant production-sector admin: a save label, a save action, a sector
 * card body and a row of routing chips. The save action and the routing chips both write through
 * LocalSalesRepository inside a coroutine from the caller's scope. On success they bump the shared
 * refresh counter as the signal to reload. On failure they show the exception message in the
 * caller's snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.CatalogItemEntity
import com.lanvotro.lite.data.HardwareDeviceEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.RestaurantProductionSectorEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun saveButtonLabel() {
    Text("Enregistrer")
}

/**
 * Saves the sector as it stands (which also makes it active again), then refreshes the lists.
 */
internal fun sectorSaveAction(
    scope: CoroutineScope,
    repository: LocalSalesRepository,
    sector: RestaurantProductionSectorEntity,
    operatorCode: String,
    refresh: MutableIntState,
    snackbar: SnackbarHostState,
): () -> Unit = {
    scope.launch {
        // runCatching turns any exception from the repository call into the onFailure branch, so a
        // refused save only shows a message and leaves the counter alone.
        runCatching {
            // Every field is taken from the sector object as it stands; only operatorCode comes
            // from the caller.
            repository.saveRestaurantProductionSector(
                sector.id, sector.code, sector.name, sector.printerDeviceId, sector.kdsDeviceId, sector.sortOrder, operatorCode,
            )
        }.onSuccess {
            // The counter moves only after a successful write, so readers keyed on it reload once
            // per saved sector.
            refresh.intValue += 1
            // showSnackbar suspends until the message is dismissed or times out, so this coroutine
            // stays alive until then.
            snackbar.showSnackbar("Secteur enregistré")
        }.onFailure { snackbar.showSnackbar(it.message ?: "Erreur") }
    }
}

@Composable
internal fun ColumnScope.sectorCardContent(
    sector: RestaurantProductionSectorEntity,
    printers: List<*>,
    kdsDisplays: List<*>,
    scope: CoroutineScope,
    repository: LocalSalesRepository,
    operatorCode: String,
    refresh: MutableIntState,
    snackbar: SnackbarHostState,
) {
    // The device lists arrive untyped; filterIsInstance keeps only HardwareDeviceEntity elements,
    // so a three-entry list with one foreign object yields two devices.
    val content = SectorCardContent(
        sector,
        printers.filterIsInstance<HardwareDeviceEntity>(),
        kdsDisplays.filterIsInstance<HardwareDeviceEntity>(),
        scope,
        repository,
        operatorCode,
        refresh,
        snackbar,
    )
    // with makes the SectorCardContent instance the receiver for Content(), while this ColumnScope
    // stays available as an outer receiver.
    with(content) { Content() }
}

/**
 * One chip per active sector; the chip of the item's current sector is selected, and a click
 * routes the item to that sector.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.routeChipsContent(
    sectors: MutableState<List<RestaurantProductionSectorEntity>>,
    current: RestaurantProductionSectorEntity?,
    scope: CoroutineScope,
    repository: LocalSalesRepository,
    item: CatalogItemEntity,
    operatorCode: String,
    refresh: MutableIntState,
    snackbar: SnackbarHostState,
) {
    // Inactive sectors get no chip. If the item's current sector is inactive or null, no chip
    // shows as selected.
    sectors.value.filter { it.active }.forEach { sector ->
        FilterChip(
            selected = current?.id == sector.id,
            onClick = {
                scope.launch {
                    // A successful route only bumps the counter, with no message; the chip
                    // selection follows once the caller reloads `current`.
                    runCatching { repository.saveRestaurantItemProductionRoute(item.id, sector.id, operatorCode) }
                        .onSuccess { refresh.intValue += 1 }
                        .onFailure { snackbar.showSnackbar(it.message ?: "Routage impossible") }
                }
            },
            label = { Text(sector.name) },
        )
    }
}
