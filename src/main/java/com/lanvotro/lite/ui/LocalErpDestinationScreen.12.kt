package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalSalesRepository
import java.util.TimeZone
import kotlinx.coroutines.launch

/*
 * Local settings screen: shows the control-report notification toggles, the report
 * time and time zone fields, and the save and requeue actions.
 */
@Composable
private fun LocalSettingsScreen(
    repository: LocalSalesRepository,
    operatorCode: String,
    permissionTokens: Set<String>?
) {
    var controlEmail by remember { mutableStateOf("") }
    var cancellationEnabled by remember { mutableStateOf(true) }
    var dailyReportEnabled by remember { mutableStateOf(true) }
    var dailyLocalTime by remember { mutableStateOf("07:00") }
    var timezoneId by remember { mutableStateOf(TimeZone.getDefault().id) }
    var loaded by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Null permission tokens mean no edit rights; otherwise either "ALL" or
    // "CONTROL_REPORT_CONFIG" unlocks every field and both actions.
    val canEdit = permissionTokens != null &&
        (permissionTokens.contains("ALL") || permissionTokens.contains("CONTROL_REPORT_CONFIG"))

    // Runs once when the screen enters composition. With no stored config the defaults stay (07:00
    // and the device time zone), and loaded still turns true.
    LaunchedEffect(Unit) {
        repository.controlReportingConfigNow()?.let { current ->
            controlEmail = current.controlEmail
            cancellationEnabled = current.cancellationNotificationEnabled
            dailyReportEnabled = current.dailyReportEnabled
            dailyLocalTime = current.dailyReportLocalTime
            timezoneId = current.timezoneId
        }
        loaded = true
    }

    // The lambda reads the field states when it is invoked, not when it is remembered, so edits
    // made after the last recomposition are still saved.
    val saveSettings = remember(scope, repository, operatorCode, permissionTokens) {
        {
            scope.launch {
                repository.saveControlReportingConfig(
                    operatorCode = operatorCode,
                    permissionTokens = if (permissionTokens?.contains("ALL") == true) {
                        setOf("CONTROL_REPORT_CONFIG")
                    } else {
                        permissionTokens.orEmpty().toSet()
                    },
                    controlEmail = controlEmail.trim(),
                    cancellationEnabled = cancellationEnabled,
                    dailyReportEnabled = dailyReportEnabled,
                    dailyLocalTime = dailyLocalTime.trim(),
                    timezoneId = timezoneId.trim()
                ).onSuccess { snackbarHostState.showSnackbar("Paramètres enregistrés localement") }
                    .onFailure { throwable ->
                        snackbarHostState.showSnackbar(throwable.message ?: "Refus sécurité")
                    }
            }
        }
    }

    val requeuePendingEmails = remember(scope, repository, operatorCode, permissionTokens) {
        {
            scope.launch {
                repository.requeueControlReportEmails(
                    operatorCode = operatorCode,
                    permissionTokens = if (permissionTokens?.contains("ALL") == true) {
                        setOf("CONTROL_REPORT_CONFIG")
                    } else {
                        permissionTokens.orEmpty().toSet()
                    }
                ).onSuccess { count ->
                    val message = when {
                        count == 0 -> "Aucun e-mail à requeuer"
                        count == 1 -> "1 e-mail réveillé"
                        else -> "$count e-mails réveillés"
                    }
                    snackbarHostState.showSnackbar(message)
                }.onFailure { throwable ->
                    snackbarHostState.showSnackbar(throwable.message ?: "Échec du requeue")
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SnackbarHost(hostState = snackbarHostState)
        Text("Contrôle & rapports", fontWeight = FontWeight.Bold)
        InfoRow("Mode", "OFFLINE-FIRST / HUB")
        InfoRow("Base canonique réseau", "PostgreSQL")
        InfoRow("PRINT", "SYSTEM + DIRECT HYBRID")
        InfoRow("WOLO Merchant", "READ-ONLY")
        HorizontalDivider()
        Text("Notifications de contrôle", fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = controlEmail,
            onValueChange = { controlEmail = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("e-mail de contrôle") },
            enabled = canEdit,
            singleLine = true
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Switch(checked = cancellationEnabled, onCheckedChange = { cancellationEnabled = it }, enabled = canEdit)
            Spacer(Modifier.width(8.dp))
            Text("Notifier chaque annulation de facture validée")
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Switch(checked = dailyReportEnabled, onCheckedChange = { dailyReportEnabled = it }, enabled = canEdit)
            Spacer(Modifier.width(8.dp))
            Text("Rapport quotidien du jour précédent")
        }
        // Disabled while the daily report is off, but the time and zone are still saved with
        // whatever value they hold.
        OutlinedTextField(
            value = dailyLocalTime,
            onValueChange = { dailyLocalTime = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("heure locale HH:mm (07:00)") },
            enabled = canEdit && dailyReportEnabled,
            singleLine = true
        )
        OutlinedTextField(
            value = timezoneId,
            onValueChange = { timezoneId = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("fuseau Olson") },
            enabled = canEdit && dailyReportEnabled,
            singleLine = true
        )
        if (!canEdit) {
            Text(
                "Permission CONTROL_REPORT_CONFIG requise pour modifier ces paramètres.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Disabled until loading finishes, so the initial defaults cannot be saved over a stored
        // config that has not been read yet.
        Button(
            onClick = saveSettings,
            modifier = Modifier.fillMaxWidth(),
            enabled = loaded && canEdit && controlEmail.isNotBlank()
        ) { Text("Enregistrer") }
        OutlinedButton(
            onClick = requeuePendingEmails,
            modifier = Modifier.fillMaxWidth(),
            enabled = loaded && canEdit && controlEmail.isNotBlank()
        ) { Text("Requeuer les e-mails en attente") }
        Text(
            "Si Internet est indisponible, l'annulation reste valide et l'événement e-mail attend dans le HUB jusqu'au retour du réseau.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
