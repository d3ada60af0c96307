package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.NoticeboardNoteEntity
import kotlinx.coroutines.launch

private fun localSettingsScreenLambda1(it: MutableState<String>): String = it.value

private fun localSettingsScreenLambda4(it: MutableState<Boolean>): Boolean = it.value

private fun localSettingsScreenLambda5(
    it: MutableState<Boolean>,
    value: Boolean,
) {
    it.value = value
}

private fun localSettingsScreenLambda7(it: MutableState<Boolean>): Boolean = it.value

private fun localSettingsScreenLambda8(
    it: MutableState<Boolean>,
    value: Boolean,
) {
    it.value = value
}

private fun localSettingsScreenLambda10(it: MutableState<String>): String = it.value

private fun localSettingsScreenLambda13(it: MutableState<String>): String = it.value

private fun localSettingsScreenLambda16(it: MutableState<Boolean>): Boolean = it.value

private fun localSettingsScreenLambda17(
    it: MutableState<Boolean>,
    value: Boolean,
) {
    it.value = value
}

/**
 * Local noticeboard: a form to add a note and the list of saved notes,
 * reloaded whenever the refresh counter changes.
 */
@Composable
private fun NoticeboardScreen(repository: LocalSalesRepository) {
    val refresh = remember { mutableStateOf(0) }
    val notices = remember { mutableStateOf(emptyList<NoticeboardNoteEntity>()) }
    val title = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Keyed on the counter, so this runs on first composition and again after each save bumps it,
    // reloading the list from the repository.
    LaunchedEffect(refresh.value) {
        notices.value = repository.noticesNow()
    }
    Column(modifier = Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Tableau d’affichage local", fontWeight = FontWeight.Bold)
        OutlinedTextField(value = title.value, onValueChange = { title.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Titre") }, singleLine = true)
        OutlinedTextField(value = body.value, onValueChange = { body.value = it }, modifier = Modifier.fillMaxWidth(), maxLines = 3, label = { Text("Contenu") })
        Button(
            onClick = {
                val t = title.value.trim()
                if (t.isNotEmpty()) {
                    // Only a non-blank trimmed title reaches the save, which matches the button's
                    // enabled check. The body may be empty.
                    scope.launch {
                        repository.saveNotice(NoticeboardNoteEntity(title = t, body = body.value.trim(), pinned = false))
                        // These run only after saveNotice returns, so the reload triggered by the
                        // bump sees the new note. The fields are cleared only when the save did
                        // not throw.
                        title.value = ""; body.value = ""; refresh.value += 1
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = title.value.isNotBlank()
        ) { Text("Enregistrer au tableau d’affichage") }
        HorizontalDivider()
        // The weight lets the list take the height left under the form and scroll there.
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keys are note ids. LazyColumn throws if two notes share an id.
            items(notices.value, key = { it.id }) { n ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.fillMaxWidth().padding(10.dp)) {
                        Text(n.title, fontWeight = FontWeight.Bold)
                        // A blank body is shown as a dash so the card never has an empty line.
                        Text(n.body.ifBlank { "—" })
                    }
                }
            }
        }
    }
}
