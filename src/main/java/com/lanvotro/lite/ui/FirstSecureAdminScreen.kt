/*
 * Collects an identifier, a display name and a secret, and passes them to
 * repository.bootstrapFirstSecureAdmin inside a coroutine. The three fields, the error message and
 * a busy flag are all local state. Typing in any field clears the message. The busy flag keeps the
 * button disabled while the call runs. On success the secret field is emptied and the returned id
 * goes to onCreated; on failure the exception message appears under the fields.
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.launch

/**
 * Shown while no local user holds a credential: creates the first administrator through
 * repository.bootstrapFirstSecureAdmin. The caller's gate moves on by itself once the credentialed
 * user count changes; onCreated only reports the new user's id.
 */
@Composable
fun FirstSecureAdminScreen(repository: LocalSalesRepository, onCreated: (String) -> Unit = {}) {
    var username by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    // Cleared only after a successful creation; after a refusal it keeps what was typed, so the
    // user can correct it.
    var secret by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // Set synchronously in the click handler before the coroutine starts, so the disabled button
    // blocks a second tap during the call.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Scaffold { inner ->
        Column(Modifier.fillMaxSize().padding(inner).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Premier administrateur local", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
            Text("Aucun compte local protégé n’existe encore. Ce compte reçoit tous les droits locaux ; son secret n’est jamais stocké en clair.")
            OutlinedTextField(username, { username = it; message = "" }, label = { Text("Identifiant") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(displayName, { displayName = it; message = "" }, label = { Text("Nom affiché") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(
                secret,
                { secret = it; message = "" },
                label = { Text("Mot de passe ou PIN") },
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            // The repository's own checks (blank fields, PIN or password rules) refuse bad input;
            // their message is shown here.
            if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            // Enabled only when all three fields hold non-blank text and no call is running; blank
            // input never reaches the repository from here.
            Button(
                onClick = {
                    busy = true
                    scope.launch {
                        // The fields are passed exactly as typed, without trimming; every
                        // exception from the repository, including its own validation refusals, is
                        // caught here.
                        runCatching { repository.bootstrapFirstSecureAdmin(username, displayName, secret) }
                            .onSuccess { id -> secret = ""; onCreated(id) }
                            .onFailure { message = it.message ?: "Création refusée." }
                        // Reached after both outcomes because runCatching does not rethrow, so the
                        // button comes back after a refusal.
                        busy = false
                    }
                },
                enabled = !busy && username.isNotBlank() && displayName.isNotBlank() && secret.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("CRÉER L’ADMINISTRATEUR") }
        }
    }
}
