/*
 * Renders a form that collects an organisation code and a site code and passes them to
 * LocalScopeStore.bindIfUnconfigured. The two inputs and an error message live in remembered
 * Compose state. Editing either field clears the error. On success the caller's onBound callback
 * runs; on failure the failure's message appears above the save button.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalScopeStore

@Composable
fun LocalScopeSetupScreen(scopeStore: LocalScopeStore, onBound: () -> Unit) {
    // Both codes start empty, so the button stays disabled until each field holds a non-whitespace
    // character; the values go to the store untrimmed.
    var scopeId by remember { mutableStateOf("") }
    var siteId by remember { mutableStateOf("") }
    // An empty string means no error is shown; only a failed bind sets it.
    var message by remember { mutableStateOf("") }
    Scaffold { inner ->
        Column(Modifier.fillMaxSize().padding(inner).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Organisation et site", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
            Text("Cette configuration identifie la base locale WOLO Lite. Elle doit être définie avant la création des premières données métier.")
            // Clearing message on every keystroke hides an earlier rejection as soon as the input
            // changes.
            OutlinedTextField(scopeId, { scopeId = it; message = "" }, label = { Text("Code organisation") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(siteId, { siteId = it; message = "" }, label = { Text("Code site") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            // bindIfUnconfigured returns a Result, so the outcome is handled in the click handler
            // without try/catch. If the failure's exception has no message, the fixed refusal text
            // is shown instead.
            Button(
                onClick = {
                    scopeStore.bindIfUnconfigured(scopeId, siteId)
                        .onSuccess { onBound() }
                        .onFailure { message = it.message ?: "Configuration refusée." }
                },
                enabled = scopeId.isNotBlank() && siteId.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Enregistrer localement") }
            Text("Une base existante n'est jamais remappée automatiquement vers un autre site.", style = MaterialTheme.typography.bodySmall)
        }
    }
}
