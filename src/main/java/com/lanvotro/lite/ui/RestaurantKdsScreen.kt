/*
 * Shows a kitchen display of tickets from LocalSalesRepository: the active queue or the history,
 * optionally narrowed to one production sector. Ticket flows are collected as Compose state, the
 * sector list is read once, and each ticket's lines are fetched again whenever the list of ticket
 * ids changes. Advancing a status or printing a production ticket runs in the screen's coroutine
 * scope, and the result is reported in a snackbar. KdsTicketCard draws one ticket and turns its
 * current status into the next target status, which it passes back through onStatus.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.RestaurantKitchenTicketEntity
import com.lanvotro.lite.data.RestaurantKitchenTicketLineEntity
import com.lanvotro.lite.data.RestaurantProductionSectorEntity
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RestaurantKdsScreen(
    repository: LocalSalesRepository,
    operatorCode: String,
    permissionTokens: Set<String>,
) {
    var showHistory by remember { mutableStateOf(false) }
    // An empty string means no sector filter, and the "Tous les secteurs" chip resets it to that.
    // The filter tests isBlank, so a whitespace-only value would also show every sector.
    var sectorFilter by remember { mutableStateOf("") }
    // Both flows are collected whatever view is shown, so toggling history swaps lists without a
    // new subscription. Until a flow first emits, its list is empty and the empty-state text
    // appears.
    val active by repository.activeRestaurantKitchenTickets().collectAsState(initial = emptyList())
    val history by repository.restaurantKitchenTicketHistory().collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    // Filled once by the LaunchedEffect(Unit) below and not refreshed while this composition
    // lives.
    var sectors by remember { mutableStateOf<List<RestaurantProductionSectorEntity>>(emptyList()) }
    // Each of these two flags both enables a card button and is checked again in the matching
    // callback before any repository call.
    val allowed = hasStrictLocalPermission(permissionTokens, "KDS_ADVANCE")
    val canPrintTicket = hasStrictLocalPermission(permissionTokens, "PRODUCTION_PRINT")
    val tickets = if (showHistory) history else active
    val filteredTickets = tickets.filter { ticket ->
        sectorFilter.isBlank() || ticket.sectorId == sectorFilter
    }
    // Maps a ticket id to its lines. A ticket with no entry is drawn with no lines, because
    // lookups fall back to orEmpty.
    var lines by remember { mutableStateOf<Map<String, List<RestaurantKitchenTicketLineEntity>>>(emptyMap()) }

    LaunchedEffect(Unit) {
        sectors = repository.restaurantProductionSectorsNow()
    }

    // Tickets whose snapshot cannot be loaded are left out of the map.
    LaunchedEffect(tickets.map { it.id }) {
        // This effect is keyed on the id list, so it restarts when tickets appear, disappear or
        // reorder, or when history is toggled, but not when only a ticket's status changes.
        // Snapshots load one after another, and the map is replaced in one assignment at the end.
        // For example, if ids [a, b] are loaded and b's snapshot throws, the map becomes {a to
        // lines}.
        lines = tickets.mapNotNull { ticket ->
            runCatching { repository.restaurantKitchenTicketSnapshot(ticket.id) }
                .getOrNull()
                ?.let { snapshot -> ticket.id to snapshot.lines }
        }.toMap()
    }

    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The snackbar host sits at the top of the column, so every action message shows above the
        // ticket list.
        SnackbarHost(hostState = snackbarHostState)
        Text("Cuisine / KDS", fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
        Text(
            if (showHistory) "Historique des bons" else "File active · les bons Livré disparaissent automatiquement",
            style = MaterialTheme.typography.bodySmall,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            FilterChip(
                selected = sectorFilter.isBlank(),
                onClick = { sectorFilter = "" },
                label = { Text("Tous les secteurs") },
            )
            sectors.forEach { sector ->
                FilterChip(
                    selected = sectorFilter == sector.id,
                    onClick = { sectorFilter = sector.id },
                    label = { Text(sector.name) },
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            FilterChip(
                selected = !showHistory,
                onClick = { showHistory = false },
                label = { Text("Actives") },
            )
            FilterChip(
                selected = showHistory,
                onClick = { showHistory = true },
                label = { Text("Historique") },
            )
        }
        // The list is empty both when there are no tickets and when the sector filter excludes
        // them all. The message depends only on which view is chosen.
        if (filteredTickets.isEmpty()) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                Text(if (showHistory) "Aucun historique." else "Aucune commande à préparer.")
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // Keying by ticket id keeps each card's identity when tickets reorder or leave the
                // queue.
                items(filteredTickets, key = { it.id }) { ticket ->
                    KdsTicketCard(
                        ticket = ticket,
                        lines = lines[ticket.id].orEmpty(),
                        history = showHistory,
                        canAdvance = allowed,
                        canPrintTicket = canPrintTicket,
                        onStatus = { status ->
                            if (!allowed) {
                                // This guard repeats the check behind the disabled button, so the
                                // repository is never asked to advance a ticket without
                                // KDS_ADVANCE.
                                scope.launch { snackbarHostState.showSnackbar("Autorisation KDS requise.") }
                                // This leaves only the onStatus lambda. The snackbar coroutine
                                // launched just above still runs.
                                return@KdsTicketCard
                            }
                            scope.launch {
                                // Any exception from the advance becomes a snackbar showing its
                                // message, or the generic text when the message is null.
                                runCatching {
                                    repository.advanceRestaurantKitchenTicket(
                                        ticketId = ticket.id,
                                        targetStatus = status,
                                        operatorCode = operatorCode,
                                    )
                                }
                                    .onSuccess {
                                        // DELIVERED gets its own wording because the active queue
                                        // drops delivered tickets. Other targets show their French
                                        // label, so READY reads "Commande passée à Prêt."
                                        snackbarHostState.showSnackbar(
                                            if (status == "DELIVERED") {
                                                "Commande livrée et retirée du KDS."
                                            } else {
                                                "Commande passée à ${kdsStatusLabel(status)}."
                                            },
                                        )
                                    }
                                    .onFailure { snackbarHostState.showSnackbar(it.message ?: "Action échouée.") }
                            }
                        },
                        onPrint = {
                            scope.launch {
                                // The lines come from the current snapshot map, so a ticket whose
                                // snapshot failed is prepared with an empty list. On success, the
                                // print outcome text is either the printer's success message or
                                // the error message. That text is both recorded with
                                // markRestaurantProductionPrintResult and shown.
                                repository.prepareRestaurantKitchenTicket(
                                    ticket = ticket,
                                    lines = lines[ticket.id].orEmpty(),
                                    printedBy = operatorCode,
                                )
                                    .onSuccess { prepared ->
                                        val message = printProductionTicket(
                                            context = context,
                                            printer = prepared.printer,
                                            job = prepared.job,
                                        ).getOrElse { it.message ?: "Impression cuisine impossible." }
                                        repository.markRestaurantProductionPrintResult(
                                            job = prepared.job,
                                            message = message,
                                            operatorId = operatorCode,
                                        )
                                        snackbarHostState.showSnackbar(message)
                                    }
                                    .onFailure { snackbarHostState.showSnackbar(it.message ?: "Impression cuisine impossible.") }
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Unrecognized statuses fall through and display as the raw code; for example, "CANCELLED" shows
 * as "CANCELLED".
 */
private fun kdsStatusLabel(value: String): String =
    when (value) {
        "DELIVERED" -> "Livré"
        "IN_PROGRESS" -> "En préparation"
        "READY" -> "Prêt"
        "QUEUED" -> "À préparer"
        else -> value
    }

/**
 * One kitchen ticket: sector, number, order, status, lines, and the button that moves it one step
 * (QUEUED -> IN_PROGRESS -> READY -> DELIVERED) plus the production print button. History cards
 * have no step button.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun KdsTicketCard(
    ticket: RestaurantKitchenTicketEntity,
    lines: List<RestaurantKitchenTicketLineEntity>,
    history: Boolean,
    canAdvance: Boolean,
    canPrintTicket: Boolean,
    onStatus: (String) -> Unit,
    onPrint: () -> Unit,
) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("#${ticket.sequenceNumber} · ${ticket.sectorNameSnapshot}", fontWeight = FontWeight.Bold)
            Text(ticket.orderContextLabel, style = MaterialTheme.typography.bodySmall)
            Text("Statut : ${kdsStatusLabel(ticket.status)}", style = MaterialTheme.typography.labelMedium)
            // The note row is left out when the note is empty or only whitespace.
            if (ticket.note.isNotBlank()) Text("Note : ${ticket.note}", style = MaterialTheme.typography.bodySmall)
            // One row per line, in list order. If snapshot loading failed, no rows appear and the
            // header still shows.
            lines.forEach { line -> Text("${line.quantity} × ${line.designationSnapshot}") }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (!history) {
                    // Only QUEUED, IN_PROGRESS and READY get a step button, and each sends the
                    // next status. For example, a READY ticket's button sends "DELIVERED". Any
                    // other status shows no step button, and history cards never show one.
                    when (ticket.status) {
                        "QUEUED" -> Button(onClick = { onStatus("IN_PROGRESS") }, enabled = canAdvance, content = ticketQueuedLabel)
                        "IN_PROGRESS" -> Button(onClick = { onStatus("READY") }, enabled = canAdvance, content = ticketInProgressLabel)
                        "READY" -> Button(onClick = { onStatus("DELIVERED") }, enabled = canAdvance, content = ticketReadyLabel)
                    }
                }
                // The print button depends on the ticket's own flag, not on history, so it can
                // appear on history cards too. Without PRODUCTION_PRINT it is shown but disabled.
                if (ticket.productionTicketEnabled) {
                    OutlinedButton(onClick = onPrint, enabled = canPrintTicket, content = ticketPrintLabel)
                }
            }
        }
    }
}
