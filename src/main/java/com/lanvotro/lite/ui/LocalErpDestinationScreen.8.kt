package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.EndDayRecordEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.OutboxEventEntity
import kotlinx.coroutines.launch

@Composable
private fun EndDayScreen(repository: LocalSalesRepository, snackbarHost: SnackbarHostState) {
    val scope = rememberCoroutineScope()
    var records by remember { mutableStateOf<List<EndDayRecordEntity>>(emptyList()) }
    var dayRest by remember { mutableStateOf(0) }
    var note by remember { mutableStateOf("") }
    // Keyed on repository, so the history is read once per repository instance; saving below does
    // not re-read it.
    LaunchedEffect(repository) { records = repository.recentEndDayRecords() }

    Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Clôturer résultat journée", fontWeight = FontWeight.Bold)
        Text("Enregistre le dernier pointage et prépare la nouvelle vente.")
        // Only digits are kept; an empty field falls back to 0.
        OutlinedTextField(dayRest.toString(), { dayRest = it.filter(Char::isDigit).toIntOrNull() ?: 0 }, label = { Text("Compte des journées restantes") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(note, { note = it }, label = { Text("Note") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        Spacer(Modifier.height(4.dp))
        Button(onClick = {
            scope.launch {
                // Runs in the composition's scope, so leaving the screen cancels a save still in
                // progress.
                repository.recordEndDayResult(restingDays = dayRest, note = note)
                // Reached only if the save returned normally; the note is kept for the next entry.
                dayRest = 0
                snackbarHost.showSnackbar("Résultat journée clôturé")
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Enregistrer la clôture") }
        HorizontalDivider()
        Text("Historique de clôture", fontWeight = FontWeight.Bold)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // Keys are record ids, so ids must be unique or the list throws.
            items(records, key = { it.id }) { record ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(7.dp)) {
                        Text("Journée restante: ${record.restingDays}", fontWeight = FontWeight.SemiBold)
                        // Null and blank notes are both left out.
                        if (!record.note.isNullOrBlank()) Text("Note: ${record.note}")
                        Text("Clôturé: ${record.createdAt}", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}

@Composable
private fun SyncScreen(repository: LocalSalesRepository) {
    var events by remember { mutableStateOf<List<OutboxEventEntity>>(emptyList()) }
    // Keyed on Unit, so events load once per entry into composition, even if repository changes.
    LaunchedEffect(Unit) { events = repository.recentOutboxEvents() }
    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Synchronisation / Outbox", fontWeight = FontWeight.Bold)
        Text("Transport réseau désactivé en C6-A. Cette vue montre ce qui sera transmis par C6-B.", style = MaterialTheme.typography.bodySmall)
        // Exact, case-sensitive match, counted over the loaded events only.
        val localOnly = events.count { it.state == "LOCAL_ONLY" }
        Text("$localOnly événement(s) LOCAL_ONLY")
        // weight(1f) gives the list the height left under the header texts.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            items(events, key = { it.id }) { event ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(7.dp)) {
                        Text("${event.entityType} · ${event.entityLocalId}")
                        Text("État: ${event.state} · Tentatives: ${event.attempts}", style = MaterialTheme.typography.labelSmall)
                        Text("Créé: ${event.createdAt}", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}
