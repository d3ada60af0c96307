/*
 * Shows the active business context for one sales profile and lets the user clear it or go back to
 * the sale session. The repository's flow is collected as Compose state, so the screen redraws
 * whenever the repository emits a new value. Clearing goes through a coroutine that calls the
 * repository and then shows a snackbar. The displayed context is never changed locally; the screen
 * only updates from the flow's next value after the clear.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.domain.SalesProfile
import kotlinx.coroutines.launch

@Composable
fun BusinessContextStatusScreen(
    repository: LocalSalesRepository,
    profile: SalesProfile,
    onBackToSale: () -> Unit
) {
    // The initial value is null, so the "no active context" card appears on the first frame even
    // when a context exists, until the flow emits.
    val contextState = repository.activeBusinessContextFlow(profile).collectAsState(initial = null)
    val current = contextState.value
    val scope = rememberCoroutineScope()
    // Remembered so the same host state survives recompositions and a visible snackbar is not
    // dropped when the flow updates the screen.
    val snackbar = remember { SnackbarHostState() }

    Column(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        SnackbarHost(hostState = snackbar)
        Text("Contexte de vente", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)

        // Null covers both "nothing emitted yet" and "repository reports no context".
        if (current == null) {
            ElevatedCard {
                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text("Aucun contexte actif", fontWeight = FontWeight.Bold)
                    Text("Aucune session, construction, activité externe ou vente saisonnière n'est rattachée actuellement.")
                    Text("La session de vente peut continuer normalement dans son état actuel.")
                }
            }
        } else {
            ElevatedCard {
                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(current.contextLabel, fontWeight = FontWeight.Black)
                    Text("Type : ${current.contextType}")
                    Text("Référence : ${current.contextRef}")
                    Text("Ce contexte sera joint aux prochaines ventes du profil ${profile.label}.", style = MaterialTheme.typography.bodySmall)
                }
            }
            OutlinedButton(
                onClick = {
                    scope.launch {
                        repository.clearBusinessContext(profile)
                        // Runs only after the clear call returns; if that call throws, no message
                        // is shown.
                        snackbar.showSnackbar("Contexte de vente effacé")
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Effacer le contexte actif")
            }
        }

        // Shown in both branches, so the user can always return to the sale.
        Button(
            onClick = onBackToSale,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Retour à la session de vente")
        }

        Text("Le contexte enrichit la transaction commune WOLO ; il ne crée pas de moteur de vente parallèle.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}
