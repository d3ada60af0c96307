/*
 * Composable screen that runs a local integrity check through the repository and shows whether it
 * passed and how many anomalies it found. Two pieces of state drive it: running blocks overlapping
 * checks and disables the button, and report holds the last successful result. A failed check
 * shows its message in a snackbar and keeps the earlier report. Until one check succeeds, a
 * progress bar is shown instead of the result.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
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
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.OfflineIntegrityReport
import kotlinx.coroutines.launch

/**
 * Diagnostic non destructif : le contrôle d'intégrité locale est lancé à l'ouverture et
 * peut être relancé ; aucune correction n'est déclenchée automatiquement.
 */
@Composable
fun OfflineResilienceScreen(repository: LocalSalesRepository) {
    var report by remember { mutableStateOf<OfflineIntegrityReport?>(null) }
    var running by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // Both the opening effect and the button call this, so it is the single place where a check
    // starts.
    fun runCheck() {
        // Skips the call if a check is already in progress, so two coroutines never query the
        // repository at once.
        if (running) return
        running = true
        scope.launch {
            runCatching { repository.offlineIntegrityReport() }
                .onSuccess { report = it }
                .onFailure { snackbar.showSnackbar("Diagnostic impossible : ${it.message}") }
            // This runs after both outcomes. showSnackbar suspends until the message goes away, so
            // after a failure running stays true, and the button stays disabled, while the error
            // is on screen.
            running = false
        }
    }

    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { runCheck() }

    Column(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SnackbarHost(snackbar)

        Text(
            text = "Diagnostic offline / Intégrité",
            fontWeight = FontWeight.Bold,
        )

        Text(
            text = "Lecture seule. Aucune correction silencieuse n'est appliquée.",
            style = MaterialTheme.typography.bodySmall,
        )

        Button(
            onClick = { runCheck() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !running,
        ) {
            Text(if (running) "Contrôle…" else "Relancer le diagnostic")
        }

        // A null report means no check has succeeded yet, so the progress bar shows. It keeps
        // showing after a failed first check.
        report?.let {
            Text(
                text = if (it.healthy) "INTÉGRITÉ LOCALE : PASS" else "INTÉGRITÉ LOCALE : ALERTE",
                color = if (it.healthy) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Black,
            )
            Text("Anomalies : ${it.issueCount}")
            Text(
                text = "Si une ligne échoue, ne supprimez rien : transmettez la preuve avant correction.",
                style = MaterialTheme.typography.labelSmall,
            )
        } ?: LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}
