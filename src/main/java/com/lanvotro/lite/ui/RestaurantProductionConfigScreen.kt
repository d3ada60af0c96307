/*
 * Renders the restaurant/bar production setup screen, where the operator can switch production and
 * production tickets on or off, add sectors and turn them on or off, and send each catalog item to
 * a sector or to the general fallback. One LaunchedEffect keyed on the reload counter reads the
 * config, sectors, routes, RESTAURANT_BAR catalog and hardware devices into local state. Every
 * write runs in the composition's coroutine scope and, on success, increments reload, which runs
 * that effect again so the lists shown match what the repository now holds. Failures are reported
 * through the shared snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.CatalogItemEntity
import com.lanvotro.lite.data.HardwareDeviceEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.RestaurantItemProductionRouteEntity
import com.lanvotro.lite.data.RestaurantProductionConfigEntity
import com.lanvotro.lite.data.RestaurantProductionSectorEntity
import com.lanvotro.lite.domain.SalesProfile
import kotlinx.coroutines.launch
import java.util.Locale

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RestaurantProductionConfigScreen(repository: LocalSalesRepository, operatorCode: String) {
    // Its value is never read for meaning, only used as the LaunchedEffect key, so each increment
    // cancels any load still running and starts a fresh one.
    var reload by remember { mutableIntStateOf(0) }
    var config by remember { mutableStateOf<RestaurantProductionConfigEntity?>(null) }
    var sectors by remember { mutableStateOf<List<RestaurantProductionSectorEntity>>(emptyList()) }
    var routes by remember { mutableStateOf<List<RestaurantItemProductionRouteEntity>>(emptyList()) }
    var catalog by remember { mutableStateOf<List<CatalogItemEntity>>(emptyList()) }
    var devices by remember { mutableStateOf<List<HardwareDeviceEntity>>(emptyList()) }

    // Local copies of the two config flags, edited by the switches and written only by the save
    // button.
    var productionEnabled by remember { mutableStateOf(true) }
    var ticketEnabled by remember { mutableStateOf(true) }
    var newSectorId by remember { mutableStateOf("") }
    var newSectorName by remember { mutableStateOf("") }
    // Kept as text so the field can be empty; the default of 50 matches the fallback used when the
    // sector is saved.
    var newSectorOrder by remember { mutableStateOf("50") }
    var sectorPrinterId by remember { mutableStateOf("") }
    var sectorKdsId by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // All five reads run inside one runCatching, so if any of them throws, no state is assigned
    // and the screen keeps the previous values.
    LaunchedEffect(reload) {
        runCatching {
            listOf(
                repository.restaurantProductionConfigNow(),
                repository.restaurantProductionSectorsNow(),
                repository.restaurantProductionRoutesNow(),
                repository.catalog(SalesProfile.RESTAURANT_BAR),
                repository.hardwareDevicesNow(),
            )
        }.onSuccess {
            config = it[0] as RestaurantProductionConfigEntity
            sectors = it[1] as List<RestaurantProductionSectorEntity>
            routes = it[2] as List<RestaurantItemProductionRouteEntity>
            catalog = it[3] as List<CatalogItemEntity>
            devices = it[4] as List<HardwareDeviceEntity>
            // Each successful load resets both switches to the stored values. A reload caused by a
            // sector or route change therefore discards any switch change that was not saved.
            productionEnabled = config?.productionEnabled ?: true
            ticketEnabled = config?.productionTicketEnabled ?: true
        }.onFailure { snackbar.showSnackbar(it.message ?: "Chargement production impossible") }
    }

    // Only enabled devices with these exact type strings are offered. A sector pointing at a
    // disabled printer therefore shows "Générale" in its card, because the lookup below searches
    // this filtered list.
    val printers = devices.filter { it.enabled && it.deviceType == "PRINTER" }
    val displays = devices.filter { it.enabled && it.deviceType == "KDS_DISPLAY" }
    // For duplicate itemId values, associateBy keeps the last route, so each item shows a single
    // current sector.
    val routeByItem = routes.associateBy { it.itemId }
    val sectorById = sectors.associateBy { it.id }
    // A blank search keeps the whole catalog. Otherwise an item matches on designation or id,
    // ignoring case; for example, "piz" matches a designation "Pizza Margherita".
    val filteredCatalog = catalog.filter {
        search.isBlank() || it.designation.contains(search, ignoreCase = true) || it.id.contains(search, ignoreCase = true)
    }

    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SnackbarHost(snackbar)
        Text("Production Restaurant / Bar", fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
        Text(
            "Routage local offline : articles → secteurs → KDS / bon de production.",
            style = MaterialTheme.typography.bodySmall,
        )

        // weight(1f) gives the list the height left below the header texts, so it scrolls instead
        // of pushing the snackbar host off screen.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                ElevatedCard {
                    Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Activation", fontWeight = FontWeight.Bold)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("Production / KDS actif"); Switch(productionEnabled, { productionEnabled = it })
                        }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("Bon de commande / production"); Switch(ticketEnabled, { ticketEnabled = it })
                        }
                        // Writes both switches in one call. Reloading afterwards re-reads the
                        // config, so the switches then show what was actually stored.
                        Button(
                            onClick = {
                                scope.launch {
                                    runCatching {
                                        repository.saveRestaurantProductionConfig(productionEnabled, ticketEnabled, operatorCode)
                                    }.onSuccess { snackbar.showSnackbar("Configuration production enregistrée"); reload++ }
                                        .onFailure { snackbar.showSnackbar(it.message ?: "Enregistrement impossible") }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { saveButtonLabel() }
                    }
                }
            }

            item { Text("Secteurs", fontWeight = FontWeight.Bold) }
            // Sector keys and route keys share this LazyColumn, so the prefixes keep a sector id
            // and an item id with the same text from clashing.
            items(sectors, key = { "sector:${it.id}" }) { sector ->
                ElevatedCard {
                    Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("${sector.name} (${sector.code})", fontWeight = FontWeight.Bold)
                        Text("ordre=${sector.sortOrder} • actif=${sector.active}")
                        Text(
                            "Imprimante : ${printers.firstOrNull { it.id == sector.printerDeviceId }?.name ?: "Générale"}" +
                                " • KDS : ${displays.firstOrNull { it.id == sector.kdsDeviceId }?.name ?: "Aucun"}",
                        )
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The switch reflects sector.active as loaded and only changes after
                            // the reload that follows a successful call.
                            Switch(
                                checked = sector.active,
                                onCheckedChange = {
                                    scope.launch {
                                        runCatching {
                                            // Saving a sector makes it active again.
                                            if (it) {
                                                // Re-sends the sector's current code, name, devices
                                                // and order under its own id, with no fields
                                                // changed.
                                                repository.saveRestaurantProductionSector(sector.id, sector.code, sector.name, sector.printerDeviceId, sector.kdsDeviceId, sector.sortOrder, operatorCode)
                                            } else {
                                                // Switching off goes through a separate deactivate
                                                // call that takes only the id and operator.
                                                repository.deactivateRestaurantProductionSector(sector.id, operatorCode)
                                            }
                                        }.onSuccess { reload++ }
                                            .onFailure { e -> snackbar.showSnackbar(e.message ?: "Secteur invalide") }
                                    }
                                },
                            )
                            // Shows the loaded state, so a failed toggle leaves the label
                            // unchanged and only the snackbar reports the error.
                            Text(if (sector.active) "Actif" else "Désactivé")
                        }
                    }
                }
            }

            item {
                Text("Ajouter / configurer un secteur", fontWeight = FontWeight.Bold)
                OutlinedTextField(newSectorId, {
                    // Normalises input as the user types; for example, "kds bar-1" becomes
                    // "KDSBAR1", since the space and hyphen are dropped after uppercasing.
                    newSectorId = it.uppercase(Locale.ROOT).filter { c -> c.isLetterOrDigit() || c == '_' }
                }, label = { Text("Identifiant : KDS_BAR, PIZZA…") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(newSectorName, { newSectorName = it }, label = { Text("Nom affiché") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                // Only digits are kept. An empty field, or a number too large for Int such as
                // "99999999999", makes toIntOrNull return null, and 50 is used.
                OutlinedTextField(newSectorOrder, { newSectorOrder = it.filter { c -> c.isDigit() } }, label = { Text("Ordre d'impression") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Text("Imprimante du secteur")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // A blank selection means the general printer and is stored blank.
                    FilterChip(sectorPrinterId.isBlank(), { sectorPrinterId = "" }, { Text("Générale") })
                    // A previously chosen printer that is no longer enabled has no chip, so none
                    // appears selected while its id is still sent on save.
                    printers.forEach {
                        FilterChip(sectorPrinterId == it.id, { sectorPrinterId = it.id }, { Text(it.name) })
                    }
                }
                Text("Écran KDS du secteur")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // A blank KDS id means no display, shown as "Aucun".
                    FilterChip(sectorKdsId.isBlank(), { sectorKdsId = "" }, { Text("Aucun") })
                    displays.forEach {
                        FilterChip(sectorKdsId == it.id, { sectorKdsId = it.id }, { Text(it.name) })
                    }
                }
                // The form fields are not cleared after a save, so pressing again sends the same
                // values a second time.
                Button(
                    onClick = {
                        scope.launch {
                            runCatching {
                                // The typed identifier is passed as the code, with a null id.
                                repository.saveRestaurantProductionSector(
                                    id = null,
                                    code = newSectorId,
                                    name = newSectorName,
                                    printerDeviceId = sectorPrinterId,
                                    kdsDeviceId = sectorKdsId,
                                    sortOrder = newSectorOrder.toIntOrNull() ?: 50,
                                    operatorCode = operatorCode,
                                )
                            }.onSuccess { snackbar.showSnackbar("Secteur enregistré"); reload++ }
                                .onFailure { snackbar.showSnackbar(it.message ?: "Secteur invalide") }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = newSectorId.isNotBlank() && newSectorName.isNotBlank(),
                ) { Text("Enregistrer secteur") }
            }

            item {
                HorizontalDivider()
                Text("Routage des articles", fontWeight = FontWeight.Bold)
                // Matches the delete-route action below: with no route, the item falls back to the
                // general destination.
                Text("Un article sans affectation explicite part vers Général.", style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(search, { search = it }, label = { Text("Rechercher") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            }
            items(filteredCatalog, key = { "route:${it.id}" }) { item ->
                val route = routeByItem[item.id]
                ElevatedCard {
                    Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text("${item.designation} (${item.id})", fontWeight = FontWeight.Bold)
                        // When there is no route, or the route names a sector missing from the
                        // loaded list, the lookup gives null and the fallback label is shown.
                        Text("Actuel : ${sectorById[route?.sectorId]?.name ?: "Générale / non affecté"}")
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                            // Selected exactly when the item has no route. Clicking deletes the
                            // route by item id, and this also runs when the chip is already
                            // selected.
                            FilterChip(route == null, {
                                scope.launch {
                                    runCatching { repository.deleteRestaurantItemProductionRoute(item.id) }
                                        .onSuccess { reload++ }
                                        .onFailure { snackbar.showSnackbar(it.message ?: "Routage impossible") }
                                }
                            }, { Text("Générale") })
                            // Every loaded sector gets a chip, including deactivated ones.
                            sectors.forEach { sector ->
                                FilterChip(route?.sectorId == sector.id, {
                                    scope.launch {
                                        runCatching {
                                            // Saving a route for an item that already has one
                                            // points it at the new sector; after the reload, the
                                            // chip for that sector shows as selected.
                                            repository.saveRestaurantItemProductionRoute(item.id, sector.id, operatorCode)
                                        }.onSuccess { reload++ }
                                            .onFailure { snackbar.showSnackbar(it.message ?: "Routage impossible") }
                                    }
                                }, { Text(sector.name) })
                            }
                        }
                    }
                }
            }
        }
    }
}
