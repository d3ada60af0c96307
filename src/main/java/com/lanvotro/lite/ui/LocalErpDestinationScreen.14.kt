package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.NoticeboardNoteEntity
import kotlinx.coroutines.launch

@Composable
private fun NoticeboardScreen(
    repository: LocalSalesRepository,
    userName: String,
    canRead: Boolean,
    canPost: Boolean,
    filterLevel: String
) {
    // Tab index: 0 home, 1 personal reports, 2 administrative board, 3 messages
    var tab by remember { mutableStateOf(0) }
    var notes by remember { mutableStateOf(emptyList<NoticeboardNoteEntity>()) }
    var draft by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf("ALL") }
    val editingId = remember { mutableStateOf<Long?>(null) }
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition from the full list. "ALL" keeps every note, and any other
    // value matches signalLevel ignoring case, so "urgence" and "URGENCE" select the same notes.
    val filteredNotes = notes.filter { note ->
        filter == "ALL" || note.signalLevel.equals(filter, ignoreCase = true)
    }

    // Hands the loader setters so it can replace the notes, the draft and the filter together.
    // Each call starts its own coroutine in the screen scope.
    fun refresh() {
        scope.launch {
            loadNoticeboard(repository, { notes = it }, { draft = it }, { filter = it })
        }
    }
    // Keyed on repository and canRead, so the load reruns when either changes. It loads only while
    // reading is allowed. It is registered before the early return below, so a later grant of the
    // read right still triggers a load.
    LaunchedEffect(repository, canRead) { if (canRead) refresh() }

    // This return comes after every remember call, so the order of remembered state stays the same
    // whichever branch is taken.
    if (!canRead) {
        LocalErpNoAuthPrompt("Tableaus", "Ce poste ne possède pas de droit de consultation des tableaus pour les services autorisés.")
        return
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = "TABLEAUS ADMINISTRATIFS",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            text = "A - Signalement personnel collaborateur. B - Tableau administratif. C - Messagerie collaborateur à collaborateur dans un cycle futur.",
            style = MaterialTheme.typography.bodySmall
        )
        // Switching tab drops any correction in progress and its text, so an edit never carries
        // over to another tab.
        NoticeboardTabs(
            current = tab,
            onChange = {
                tab = it
                editingId.value = null
                draft = ""
            })
        // Tab 3 shows only the explanation card, with no filter summary, list or filter row.
        if (tab == 3) {
            ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("Messages collaborateur à collaborateur", fontWeight = FontWeight.Bold)
                    Text("Le routage, l'enregistrement d'historique et les droits de la messagerie sont réservés au cycle suivant. Cette fenêtre est volontairement préparée mais ne rend aucune fausse messagerie comme disponible.", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "Utilisez l'onglet accueil | publications administratives pour les consultations, puis l'onglet Alerte personnelle pour les publications autorisées.",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
        } else {
            // The composer appears only on tab 1 and only when posting is allowed.
            if (tab == 1 && canPost) {
                ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text(
                            if (editingId.value == null) "Nouveau signalement personnel" else "Correction du signalement",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        OutlinedTextField(
                            value = draft,
                            onValueChange = { draft = it },
                            label = { Text("Message du collaborateur") },
                            modifier = Modifier.fillMaxWidth(),
                            minLines = 4
                        )
                        Row(modifier = Modifier.fillMaxWidth()) {
                            Button(
                                onClick = {
                                    scope.launch {
                                        // An id of 0 is sent for a new note. The value save
                                        // returns becomes the audit reference, for example
                                        // "NOTE-42".
                                        val id = repository.save(
                                            NoticeboardNoteEntity(
                                                id = editingId.value ?: 0L,
                                                userName = userName,
                                                note = draft,
                                                status = "VALIDE"
                                            )
                                        )
                                        // This step must run before the draft and editingId are
                                        // cleared below, because it reads both. The detail keeps
                                        // only the first 120 characters, so a 300-character draft
                                        // logs 120.
                                        repository.auditLocal(
                                            module = "NOTICEBOARD",
                                            action = if (editingId.value == null) "NOTE_CREATED" else "NOTE_UPDATED",
                                            entityRef = "NOTE-$id",
                                            detail = draft.take(120),
                                            userName = userName
                                        )
                                        draft = ""
                                        editingId.value = null
                                        refresh()
                                    }
                                },
                                enabled = draft.isNotBlank(),
                                modifier = Modifier.weight(1f)
                            ) { Text(if (editingId.value == null) "ENREGISTRER" else "METTRE À JOUR") }
                            // Writes one audit entry for each NoticeboardResolution entry, using
                            // each name cut to 12 characters as the second session field.
                            Button(onClick = {
                                scope.launch {
                                    NoticeboardResolution.entries.forEach { signal ->
                                        repository.audit(
                                            user = AuthSession("NOTEBOOK-TEST", signal.name.take(12), "Test notebook")
                                        )
                                    }
                                }
                            }, modifier = Modifier.weight(1f)) { Text("30 TESTS") }
                        }
                    }
                }
            } else if (tab == 1) {
                ElevatedCard {
                    Text(
                        "Le poste ne porte pas le droit de publication. Les signalements restent consultables mais ne peuvent pas être modifiés.",
                        modifier = Modifier.padding(12.dp)
                    )
                }
            } else if (tab == 2 && !canPost) {
                ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "Le tableau administratif est consultable dans ce cycle. La publication admin est réservée à la conception; aucune fausse publication n'est ajoutée.",
                        modifier = Modifier.padding(12.dp)
                    )
                }
            }
            // The summary is built from all notes, not from the filtered list.
            Text(
                "Filtre exact : ${noticeboardSignalDashboards(notes)}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary
            )
            // weight(1f) makes the list take the remaining height, which keeps the filter row
            // below it on screen.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Items are keyed by note id so each card keeps its state when the list changes.
                // Compose's lazy lists reject duplicate keys, so ids must be unique.
                items(filteredNotes, key = { it.id }) { note ->
                    NoticeboardNoteCard(
                        note = note,
                        canPost = canPost,
                        onCorrect = {
                            editingId.value = note.id
                            draft = note.note
                            tab = 1
                        },
                        onLevel = { level ->
                            scope.launch {
                                // The list is reloaded only after the level is saved, so the new
                                // level shows after that reload.
                                repository.saveSignalLevel(
                                    note.id,
                                    level,
                                    "Direction commerciale à partir de Logistique",
                                    "NONE",
                                    "",
                                    userName
                                )
                                refresh()
                            }
                        }
                    )
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TextButton(onClick = { filter = "ALL" }) { Text("TOUS") }
                // These labels are used as filter values directly, compared with signalLevel
                // ignoring case.
                listOf("SATISFACTION", "ATTENTION", "PROBLEME", "URGENCE").forEach { level ->
                    TextButton(onClick = { filter = level }) { Text(level) }
                }
            }
        }
    }
}

/**
 * The button only calls onLogoutLocal. Ending the session is entirely up to the caller.
 */
@Composable
private fun LogoutLocalScreen(
    onLogoutLocal: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Déconnexion", fontWeight = FontWeight.Bold)
        Text(
            "Cette action ferme la session locale authentifiée, efface le jeton d’accès en ligne local et retourne à l’écran de connexion.",
            style = MaterialTheme.typography.bodyMedium
        )
        Button(
            onClick = onLogoutLocal,
            modifier = Modifier.fillMaxWidth()
        ) { Text("DÉCONNEXION LOCALE") }
    }
}

@Composable
private fun ServerRequiredScreen(title: String, detail: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(detail)
        ElevatedCard { Text("PB2 garde ce module numérotable localement mais ne fabrique pas une fausse réservation/vérification de stock : brancher l’API partenaire RPX et la validation serveur des dates/quantités dans la prochaine itération.", modifier = Modifier.padding(14.dp)) }
    }
}

@Composable
private fun FutureModuleScreen(module: String, feature: String, detail: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(module, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(feature, style = MaterialTheme.typography.titleMedium)
        Text(detail)
        ElevatedCard {
            Text("Prévu au cycle suivant après validation terrain de la saisie documentaire.", modifier = Modifier.padding(14.dp))
        }
    }
}
