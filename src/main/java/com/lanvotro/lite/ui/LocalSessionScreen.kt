/*
 * Shows the local session held in memory. It turns the active user id into a "name · role" label
 * through the repository, and its button ends the session by passing null to the caller's
 * callback. The caller owns the session; this screen only reads the id and reports the change.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalSalesRepository

@Composable
fun LocalSessionScreen(
    repository: LocalSalesRepository,
    activeUserId: String?,
    onActivateUser: (String?) -> Unit
) {
    // Remembered so that recomposition keeps the last resolved label until the effect sets a new
    // one.
    var activeLabel by remember { mutableStateOf("Aucune session authentifiée") }

    // Keyed on activeUserId, so the lookup is cancelled and restarted whenever the id changes.
    LaunchedEffect(activeUserId) {
        if (activeUserId == null) {
            activeLabel = "Aucune session authentifiée"
            return@LaunchedEffect
        }

        val context = repository.localPermissionContext(activeUserId)
        // A null context, such as for an id the repository cannot resolve, falls back to the
        // no-session text.
        activeLabel = context?.let { "${it.displayName} · ${it.roleName}" } ?: "Aucune session authentifiée"
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Session locale", fontWeight = FontWeight.Black)
        Text(activeLabel, fontWeight = FontWeight.Bold)
        Text(
            "La session reste uniquement en mémoire et sera perdue après fermeture complète de l’application. L’autorité d’identité serveur reste C6-B.",
            style = MaterialTheme.typography.bodySmall
        )

        // Disabled while no user is active, because clearing would change nothing.
        Button(
            onClick = { onActivateUser(null) },
            modifier = Modifier.fillMaxWidth(),
            enabled = activeUserId != null
        ) {
            Text("Quitter la session locale")
        }
    }
}
