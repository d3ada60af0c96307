/*
 * Shows a local login gate: it loads the accounts that have a credential once, lets the user pick
 * one, and checks the typed password or PIN through the repository. The state (account list,
 * selected account, typed secret, busy flag) lives in LocalLoginGateScreen and is passed down to
 * LoginUserList and LoginCredentialsPanel, which only report changes back through callbacks.
 * Submitting hands success to onAuthenticated and turns every failure into a snackbar message. The
 * layout puts the list and the panel side by side when the screen is wider than tall, and stacks
 * them otherwise.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.lanvotro.lite.data.LocalAuthenticationResult
import com.lanvotro.lite.data.LocalPermissionContext
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalUserEntity

import kotlinx.coroutines.launch

import kotlin.math.ceil

@Composable
fun LocalLoginGateScreen(
    repository: LocalSalesRepository,
    onAuthenticated: (LocalPermissionContext) -> Unit,
    onOnlineFoundation: () -> Unit
) {
    // Starts empty, so the list shows nothing until the one-time load in LaunchedEffect finishes.
    var users by remember { mutableStateOf<List<LocalUserEntity>>(emptyList()) }
    var selected by remember { mutableStateOf<LocalUserEntity?>(null) }
    var secret by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Both the panel's button and its submit callback lead here, so the guards below still hold if
    // the button's enabled state were bypassed.
    fun submit() {
        val entity = selected ?: return
        if (busy || secret.isBlank()) return
        // The secret is copied and the field cleared before the coroutine starts, so the typed
        // text does not stay in UI state while the check runs.
        val submitted = secret
        secret = ""
        // Set synchronously, so a second tap before the coroutine runs is rejected by the busy
        // check above.
        busy = true
        scope.launch {
            // The when has no else branch, so it must cover every LocalAuthenticationResult case;
            // a new result type would need its own message here.
            when (val result = repository.authenticateLocalUser(entity.id, submitted)) {
                is LocalAuthenticationResult.Success -> onAuthenticated(result.context)
                is LocalAuthenticationResult.InvalidCredential ->
                    snackbar.showSnackbar("Secret refusé · ${result.remainingBeforeLock} essai(s) avant verrouillage")
                is LocalAuthenticationResult.Locked -> {
                    // Rounds up to whole minutes with a floor of one: remainingMs 90_000 gives
                    // 1.5, which becomes 2; 10_000 gives 1; 0 gives 0, which is raised to 1.
                    val minutes = ceil(result.remainingMs / 60_000.0).toInt().coerceAtLeast(1)
                    snackbar.showSnackbar("Compte temporairement verrouillé · environ ${minutes} min")
                }
                LocalAuthenticationResult.CredentialNotConfigured -> snackbar.showSnackbar("Mot de passe/PIN non configuré")
                LocalAuthenticationResult.UserUnavailable -> snackbar.showSnackbar("Utilisateur indisponible")
                LocalAuthenticationResult.RoleUnavailable -> snackbar.showSnackbar("Rôle indisponible")
            }
            // showSnackbar suspends until the message is dismissed, so on failure the button shows
            // "Vérification…" and stays disabled while the message is visible. On success this
            // runs only after onAuthenticated returns.
            busy = false
        }
    }
    // Keyed on Unit, so the list loads once when this screen enters composition and does not
    // reload on recomposition.
    LaunchedEffect(Unit) { users = repository.credentialedLocalUsersNow() }
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        BoxWithConstraints(Modifier.fillMaxSize().padding(padding).padding(12.dp)) {
            // Landscape shape uses two panes: about 38% for the title and online button, 62% for
            // the list and credentials.
            if (maxWidth > maxHeight) {
                Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    Column(Modifier.weight(0.38f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("WOLO · Connexion locale", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
                        Text("Sélectionnez votre compte puis saisissez votre mot de passe ou PIN. Le secret n’est jamais stocké en clair.", style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.weight(1f))
                        OutlinedButton(onOnlineFoundation, Modifier.fillMaxWidth().padding(bottom = 10.dp)) { Text("ACTIVATION / CONNEXION EN LIGNE") }
                    }
                    VerticalDivider()
                    Column(Modifier.weight(0.62f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Choosing an account also clears the secret, so text typed for one
                        // account is never submitted for another.
                        LoginUserList(users, selected, { selected = it; secret = "" }, Modifier.weight(1f))
                        LoginCredentialsPanel(selected, secret, busy, { secret = it }, { submit() })
                    }
                }
            } else {
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("WOLO · Connexion locale", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
                    Text("Sélectionnez votre compte puis saisissez votre mot de passe ou PIN. Le secret n’est jamais stocké en clair.", style = MaterialTheme.typography.bodySmall)
                    // weight(1f) lets the list take the space left over, keeping the online button
                    // and the credentials panel visible below it.
                    LoginUserList(users, selected, { selected = it; secret = "" }, Modifier.weight(1f))
                    OutlinedButton(onOnlineFoundation, Modifier.fillMaxWidth()) { Text("ACTIVATION / CONNEXION EN LIGNE") }
                    LoginCredentialsPanel(selected, secret, busy, { secret = it }, { submit() })
                }
            }
        }
    }
}

@Composable
private fun LoginUserList(users: List<LocalUserEntity>, selected: LocalUserEntity?, onSelect: (LocalUserEntity) -> Unit, modifier: Modifier = Modifier) {
    LazyColumn(modifier, contentPadding = PaddingValues(bottom = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Items are keyed by id, so each row keeps its identity when the list changes. Ids must be
        // unique, because LazyColumn rejects duplicate keys.
        items(users, key = { it.id }) { user ->
            // The selected account is shown as a filled button, the others as outlined ones
            if (user.id == selected?.id) {
                Button({ onSelect(user) }, Modifier.fillMaxWidth()) { Text(user.displayName) }
            } else {
                OutlinedButton({ onSelect(user) }, Modifier.fillMaxWidth()) { Text(user.displayName) }
            }
        }
    }
}

@Composable
private fun LoginCredentialsPanel(
    selected: LocalUserEntity?,
    secret: String,
    busy: Boolean,
    onSecretChange: (String) -> Unit,
    onSubmit: () -> Unit
) {
    // Nothing is drawn until an account is selected, so the password field cannot be filled
    // without a target.
    if (selected == null) return
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        OutlinedTextField(secret, onSecretChange, Modifier.fillMaxWidth(), label = { Text("Mot de passe ou PIN") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
        // Mirrors the busy and blank checks in submit, so the button is disabled in the same cases
        // where submit would return early.
        Button(onSubmit, Modifier.fillMaxWidth(), enabled = !busy && secret.isNotBlank()) { Text(if (busy) "Vérification…" else "SE CONNECTER") }
    }
}
