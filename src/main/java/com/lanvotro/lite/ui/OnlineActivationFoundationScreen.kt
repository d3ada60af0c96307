/*
 * Renders a license activation screen with an optional online connection section, built on local
 * Compose state. For offline activation, `licenseRuntime.createActivationRequest()` builds a
 * signed request artifact. That artifact is either saved through a document-creation launcher,
 * with `pendingRequest` carrying it from the click to the picker callback, or copied to the
 * clipboard. A license file picked through a second launcher goes to
 * `licenseRuntime.importLicense`, and the status it returns replaces `status`. The online section
 * saves the typed base URL through `ApiEndpointPolicy` and drives `OnlinePkceAuthenticator` to
 * connect, verify or log out. `sessionVersion` must be bumped after every session change so
 * `onlineSnapshot` is re-read, and `onlineBusy` keeps the coroutine-backed actions from
 * overlapping.
 */
package com.lanvotro.lite.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.license.ActivationRequestArtifact
import com.lanvotro.lite.license.AndroidLicenseRuntime
import com.lanvotro.lite.online.ApiEndpointPolicy
import com.lanvotro.lite.online.OnlinePkceAuthenticator
import com.lanvotro.lite.online.WoloLicensePlan
import kotlin.text.Charsets
import kotlinx.coroutines.launch

/**
 * A null `onBackOffline` hides the return button. `onLicenseChanged` is called only after an
 * imported license verifies as valid, never on a rejected or invalid import.
 */
@Composable
fun OnlineActivationFoundationScreen(
    licenseRuntime: AndroidLicenseRuntime,
    onLicenseChanged: () -> Unit,
    onBackOffline: (() -> Unit)?,
    onlineOrganizationId: String,
    onlineSiteId: String,
    onlineActionsAllowed: Boolean,
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    // Both objects are remembered with `applicationContext` as the key, so they survive
    // recomposition and are rebuilt only if that context changes; the authenticator shares this
    // same policy instance.
    val policy = remember(applicationContext) { ApiEndpointPolicy(applicationContext) }
    val authenticator = remember(applicationContext) { OnlinePkceAuthenticator(applicationContext, policy) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Read once when the screen enters composition and afterwards replaced only by a successful
    // import, so a license change made elsewhere is not seen here until the screen is recreated.
    var status by remember { mutableStateOf(licenseRuntime.verifyCurrent()) }
    // The key id list is read once and kept across recompositions; the device card shows its count
    // and the joined ids.
    val publicKeys = remember { licenseRuntime.publicKeyIds() }
    // Holds the artifact between the button click and the asynchronous save-dialog result, because
    // the launcher callback only receives the chosen URI.
    var pendingRequest by remember { mutableStateOf<ActivationRequestArtifact?>(null) }
    var apiBase by remember {
        // Starts from the stored base URL; when the policy returns a blank string, the field is
        // prefilled with the same default that the reset button writes back.
        mutableStateOf(policy.currentBaseUrl().ifBlank { "https://api.example/api/wolo-lite/v1" })
    }
    var onlineBusy by remember { mutableStateOf(false) }
    // Free text shown as "Résultat" at the bottom; each online action overwrites it with its
    // latest outcome or error message.
    var onlineResult by remember { mutableStateOf("Non testé") }
    // Plain counter used only as a remember key: incrementing it is the one way to make the screen
    // re-query the authenticator's session.
    var sessionVersion by remember { mutableIntStateOf(0) }
    // Recomputed only when `sessionVersion` changes. Any code that alters the stored session
    // without incrementing the counter leaves the connection card and the enabled state of the
    // verify and logout buttons stale.
    val onlineSnapshot = remember(sessionVersion) { authenticator.currentSession() }

    // The document picker suggests `artifact.fileName` (passed at launch) and tags the file as
    // JSON. The callback runs after the user picks a location or cancels.
    val saveRequest = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        val artifact = pendingRequest
        // A cancelled picker gives a null `uri`, so nothing is written and no snackbar appears;
        // the pending artifact is still dropped below.
        if (uri != null && artifact != null) {
            // A null output stream is turned into an exception by `error`, so it lands in the same
            // failure branch as write errors; `use` closes the stream in both cases.
            val result = runCatching {
                context.contentResolver.openOutputStream(uri)
                    ?.use { output -> output.write(artifact.json.toByteArray(Charsets.UTF_8)) }
                    ?: error("Impossible d'ouvrir le fichier de destination.")
            }
            // `showSnackbar` suspends until the message is dismissed, so it must run in a
            // coroutine rather than directly in the callback.
            scope.launch {
                snackbar.showSnackbar(
                    result.fold(
                        onSuccess = { "Demande signée enregistrée." },
                        onFailure = { it.message ?: "Signature ou écriture impossible." },
                    ),
                )
            }
        }
        // Cleared on every outcome, including cancel and failure, so a later callback can never
        // write an artifact from an earlier click.
        pendingRequest = null
    }
    // Opening a license runs the verification synchronously inside the picker callback; no
    // coroutine is involved except for the snackbar.
    val importLicense = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            val result = runCatching {
                // The method reference passes the opened stream to `importLicense` and `use`
                // closes it afterwards. A null stream throws through `error`, so it is reported
                // like any other rejection.
                context.contentResolver.openInputStream(uri)?.use(licenseRuntime::importLicense)
                    ?: error("Impossible d'ouvrir la licence.")
            }
            // Success only means `importLicense` returned a status without throwing. That status
            // may still be invalid, so it is stored and shown either way, and only a valid one
            // notifies the caller.
            result.onSuccess {
                status = it
                scope.launch { snackbar.showSnackbar("Licence vérifiée hors ligne · ${it.message}") }
                if (it.valid) onLicenseChanged()
            }
            // An exception leaves `status` untouched, so the screen keeps showing the previous
            // license state.
            result.onFailure { e ->
                scope.launch { snackbar.showSnackbar(e.message ?: "Licence rejetée.") }
            }
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "WOLO · Activation & En ligne",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Black,
            )
            // The intro line changes with `status.valid`, and so do the text colour and the back
            // button further down.
            Text(
                text = if (status.valid) {
                    "Licence signée reconnue. Le mode offline reste disponible."
                } else {
                    "Licence signée requise avant l'accès à WOLO Lite. Vos données locales ne sont pas supprimées."
                },
                style = MaterialTheme.typography.bodySmall,
            )

            ElevatedCard {
                Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text("État de la licence", fontWeight = FontWeight.Bold)
                    Text(
                        text = "${status.status} · ${status.message}",
                        color = if (status.valid) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    )
                    // Customer, organization, type and module lines appear only when the status
                    // carries a non-empty payload; blank fields fall back to a dash, and a blank
                    // expiry is shown as perpetual.
                    if (status.payload.isNotEmpty()) {
                        Text("Client : ${status.customerName.ifBlank { "—" }}", style = MaterialTheme.typography.bodySmall)
                        Text("Organisation : ${status.organization.ifBlank { "—" }}", style = MaterialTheme.typography.bodySmall)
                        Text(
                            "Type : ${status.licenseType.ifBlank { "—" }} · Validité : ${status.validUntil.ifBlank { "Perpétuelle" }}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Sorted so the module list is shown in the same order regardless of how
                        // the status stores them.
                        Text("Modules : ${status.modules.sorted().joinToString(", ")}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            ElevatedCard {
                Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text("Appareil", fontWeight = FontWeight.Bold)
                    // Not remembered, so `deviceId()` is called again on every recomposition of
                    // this card.
                    Text("Device ID : ${licenseRuntime.deviceId()}", style = MaterialTheme.typography.bodySmall)
                    Text("Clés publiques reconnues : ${publicKeys.size}", style = MaterialTheme.typography.bodySmall)
                    Text(publicKeys.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    // Fixed text written into the layout; it is not derived from `publicKeys` or
                    // from the runtime.
                    Text(
                        text = "Signer actif : 0F76D919E091130E",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            Text("Activation hors ligne signée", fontWeight = FontWeight.Bold)
            Text(
                "1. Enregistrez la demande .wreq.json.\n2. Faites émettre la licence par la Licence Factory WOLO.\n3. Importez le fichier .wlicense.json reçu.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Each click builds a fresh request. It is stored in `pendingRequest` before the
            // picker opens so the save callback can find it.
            Button(
                onClick = {
                    runCatching { licenseRuntime.createActivationRequest() }
                        .onSuccess {
                            pendingRequest = it
                            saveRequest.launch(it.fileName)
                        }
                        .onFailure { e ->
                            scope.launch { snackbar.showSnackbar(e.message ?: "Impossible de préparer la demande.") }
                        }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(WoloLiteText.UI_GENERATE_SIGNED_ACTIVATION_REQUEST)
            }
            // The copy action builds its own new request and never touches `pendingRequest`, so it
            // cannot interfere with a save dialog that is already open.
            OutlinedButton(
                onClick = {
                    runCatching { licenseRuntime.createActivationRequest() }
                        .onSuccess { artifact ->
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("Demande activation WOLO", artifact.json))
                            scope.launch { snackbar.showSnackbar("Demande signée copiée.") }
                        }
                        .onFailure { e ->
                            scope.launch { snackbar.showSnackbar(e.message ?: "Impossible de copier la demande.") }
                        }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(WoloLiteText.UI_COPY_SIGNED_REQUEST)
            }
            // The picker filters by these MIME types. Accepting plain text and generic binary as
            // well as JSON lets a license file be chosen even when the storage provider labels it
            // that way.
            Button(
                onClick = {
                    importLicense.launch(
                        arrayOf(
                            "application/json",
                            "text/json",
                            "text/plain",
                            "application/octet-stream",
                        ),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(WoloLiteText.UI_IMPORT_SIGNED_LICENSE)
            }

            // Plans are listed in the order of `WoloLicensePlan.ordered` by their `labelFr`,
            // joined with " · ".
            Text(
                text = "Offres : ${WoloLicensePlan.ordered.joinToString(" · ") { it.labelFr }}",
                style = MaterialTheme.typography.bodySmall,
            )
            HorizontalDivider()

            // When online actions are not allowed, the help card is shown and every online button
            // below is disabled through its `enabled` condition.
            if (!onlineActionsAllowed) {
                ElevatedCard {
                    ApiWoloHelpCard()
                }
            }

            Text("API WOLO", fontWeight = FontWeight.Bold)
            // Typing only changes local state. The URL is persisted only by the save button or at
            // the start of a connection attempt.
            OutlinedTextField(
                value = apiBase,
                onValueChange = { apiBase = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("URL API WOLO Lite") },
                supportingText = { Text("HTTPS requis. Chemin indicatif : /api/wolo-lite/v1") },
                singleLine = true,
            )
            Text(
                "Scope local : $onlineOrganizationId · $onlineSiteId",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // `saveBaseUrl` returns a `Result`. On success the field is replaced by the
                // returned value, so it shows exactly what the policy stored.
                OutlinedButton(
                    onClick = {
                        policy.saveBaseUrl(apiBase)
                            .onSuccess {
                                apiBase = it
                                scope.launch { snackbar.showSnackbar("URL API enregistrée.") }
                            }
                            .onFailure { e ->
                                scope.launch { snackbar.showSnackbar(e.message ?: "URL API refusée.") }
                            }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = onlineActionsAllowed && !onlineBusy,
                ) {
                    Text("ENREGISTRER API")
                }
                // Resets the stored URL, restores the default in the field and clears the local
                // session, then bumps `sessionVersion` so the card shows disconnected. Unlike the
                // logout button, it makes no server revocation call.
                OutlinedButton(
                    onClick = {
                        policy.clear()
                        apiBase = "https://api.example/api/wolo-lite/v1"
                        authenticator.clearLocalSession()
                        sessionVersion += 1
                        onlineResult = "Configuration effacée"
                    },
                    modifier = Modifier.weight(1f),
                    enabled = onlineActionsAllowed && !onlineBusy,
                ) {
                    Text("RÉINITIALISER")
                }
            }
            ElevatedCard {
                Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text("Connexion Online", fontWeight = FontWeight.Bold)
                    // `isReady` from the remembered snapshot decides both this label and whether
                    // the verify and logout buttons are enabled.
                    Text(
                        text = if (onlineSnapshot.isReady) {
                            "CONNECTÉ · ${onlineSnapshot.organizationId} · ${onlineSnapshot.siteId}"
                        } else {
                            "NON CONNECTÉ"
                        },
                        color = if (onlineSnapshot.isReady) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                    Text(
                        "OAuth2 code + PKCE S256 · jeton chiffré Android Keystore",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Connecting needs a valid license and a URL that passes `validateHttps`. The early
            // return on `onlineBusy` catches a second tap that arrives before recomposition has
            // disabled the button.
            Button(
                onClick = {
                    if (onlineBusy) return@Button
                    onlineBusy = true
                    onlineResult = "Connexion en cours…"
                    scope.launch {
                        runCatching {
                            // The URL is saved before anything else; `getOrThrow` turns a refused
                            // URL into a failure, so `authenticate` is never reached with an
                            // unsaved base.
                            val savedBase = policy.saveBaseUrl(apiBase).getOrThrow()
                            apiBase = savedBase
                            // The management scopes requested come only from the product edition
                            // constant, not from the license.
                            val management = OnlinePkceAuthenticator.defaultManagementScopesForEdition(
                                AppConfig.PRODUCT_EDITION,
                            )
                            // `expectedLicense` is captured once here, while the provider lambdas
                            // call back into `licenseRuntime` each time the authenticator invokes
                            // them, so they see the license state at that moment.
                            val session = authenticator.authenticate(
                                activity = applicationContext,
                                verifyLiveIdentity = true,
                                licenseStatusProvider = { licenseRuntime.verifyCurrent() },
                                expectedLicense = licenseRuntime.currentLicenseBindingIfValid(),
                                managementScopes = management,
                                managementLicenseStatusProvider = { licenseRuntime.verifyCurrent() },
                                managementLicenseBindingProvider = { licenseRuntime.currentLicenseBindingIfValid() },
                                organizationId = onlineOrganizationId,
                                siteId = onlineSiteId,
                            )
                            // Only the message part of this triple is used on success; the ids
                            // shown in the card come from the re-read snapshot.
                            Triple(
                                session.organizationId,
                                session.siteId,
                                "Connexion API active · droits confirmés par l'API",
                            )
                        }.onSuccess { (_, _, message) ->
                            sessionVersion += 1
                            onlineResult = message
                        }.onFailure { error ->
                            onlineResult = error.message ?: "Connexion impossible."
                        }
                        // Reached after both success and failure, so the buttons become usable
                        // again once the attempt ends.
                        onlineBusy = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = onlineActionsAllowed && !onlineBusy && status.valid && policy.validateHttps(apiBase).isSuccess,
            ) {
                Text(
                    when {
                        // The label switches while a connection or verification coroutine holds
                        // `onlineBusy`.
                        onlineBusy -> "CONNEXION…"
                        else -> "CONNECTER WOLO EN LIGNE"
                    },
                )
            }
            // Verification only updates the result text. It does not bump `sessionVersion`, so a
            // failed check leaves the snapshot, and the enabled buttons, as they were.
            OutlinedButton(
                onClick = {
                    if (onlineBusy) return@OutlinedButton
                    onlineBusy = true
                    scope.launch {
                        // Any exception, including one without a message, lands in `onFailure`,
                        // where a null message falls back to the "identity kept but not validated"
                        // text.
                        runCatching { authenticator.verifyCurrentSession() }
                            .onSuccess { identity ->
                                onlineResult = "Identité et droits confirmés · ${identity.organizationId} · ${identity.siteId}"
                            }
                            .onFailure { error ->
                                onlineResult = error.message
                                    ?: "Identité locale conservée mais non validée en ligne."
                            }
                        // Cleared on both branches so the online buttons re-enable after the
                        // check.
                        onlineBusy = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = onlineActionsAllowed && !onlineBusy && onlineSnapshot.isReady,
            ) {
                Text(WoloLiteText.UI_VERIFY_ONLINE_AUTHORIZATION)
            }
            // Local logout happens synchronously: `captureAndClearForLogout` clears the stored
            // session and returns what is needed for revocation, and the counter bump shows the
            // disconnected state before any network call. This action does not set `onlineBusy`.
            OutlinedButton(
                onClick = {
                    val activeSession = authenticator.captureAndClearForLogout()
                    sessionVersion += 1
                    onlineResult = "Session online locale supprimée"
                    // Server-side revocation only runs when the cleared session left revocation material.
                    if (activeSession != null) {
                        // The revocation runs in the background and its outcome later overwrites
                        // the "session supprimée" text.
                        scope.launch {
                            // A false result is reported as local cleanup done with unconfirmed
                            // server revocation.
                            onlineResult = if (authenticator.revokeLiveSessionSecurely(activeSession)) {
                                "Session serveur révoquée de manière distincte."
                            } else {
                                "Nettoyage local OK. Révocation serveur non confirmée."
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = onlineActionsAllowed && !onlineBusy && onlineSnapshot.isReady,
            ) {
                Text("EFFACER LA SESSION ONLINE LOCALE")
            }
            // Shows whichever online action wrote last, including the asynchronous revocation
            // result.
            Text("Résultat : $onlineResult", style = MaterialTheme.typography.bodySmall)

            // The back button appears only when the caller supplied a callback and the current
            // status is valid.
            if (onBackOffline != null && status.valid) {
                OutlinedButton(
                    onClick = onBackOffline,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(WoloLiteText.UI_BACK_TO_OFFLINE)
                }
            }
        }
    }
}
