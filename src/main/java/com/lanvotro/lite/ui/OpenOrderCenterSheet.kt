/*
 * Shows a modal bottom sheet listing the profile's open orders and lets the user switch to one
 * that is on hold. The repository's open-order flow for the profile is collected as Compose state
 * and filtered. Each remaining order is rendered as a card keyed by its context key. Pressing
 * ACTIVER on a held order launches a coroutine that calls activateExistingOpenOrder and then
 * closes the sheet through onDismiss.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.domain.LocalFx
import com.lanvotro.lite.domain.SalesProfile
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OpenOrderCenterSheet(repository: LocalSalesRepository, profile: SalesProfile, onDismiss: () -> Unit) {
    // The initial empty list means the first frame shows the "no open order" message until the
    // flow emits its first value.
    val orders by repository.openOrders(profile).collectAsState(initial = emptyList())
    // Do not show empty placeholder carts: a row is shown only when it
    // has items or a non-blank note.
    val visibleOrders = remember(orders) {
        // Example: itemCount 0 with note "  " is dropped, itemCount 0 with note "x" is kept, and
        // itemCount 2 with a blank note is kept.
        orders.filterNot { it.itemCount <= 0 && it.note.isBlank() }
    }
    // The scope is bound to this composition, so a launched activation is cancelled if the sheet
    // leaves composition first.
    val scope = rememberCoroutineScope()
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Bounding the height lets weight(1f) below give the list or empty box the space left
        // between the header and the footer.
        Column(Modifier.fillMaxWidth().heightIn(min = 340.dp, max = 720.dp).padding(horizontal = 12.dp, vertical = 6.dp)) {
            Text("Commandes locales / HOLD", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(profile.label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(8.dp))
            if (visibleOrders.isEmpty()) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) { Text("Aucune commande ouverte.") }
            } else {
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // contextKey must be unique within visibleOrders, because LazyColumn rejects
                    // duplicate keys.
                    items(visibleOrders, key = { it.contextKey }) { order ->
                        ElevatedCard {
                            Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(order.contextLabel, fontWeight = FontWeight.Bold)
                                    // Only the exact string "ACTIVE" counts as active; any other
                                    // status is shown as on hold.
                                    Text(
                                        if (order.status == "ACTIVE") "ACTIVE" else "EN ATTENTE / HOLD",
                                        color = if (order.status == "ACTIVE") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                    Text("${order.itemCount} article(s) · ${LocalFx.format(order.totalMinor, order.currency)}", style = MaterialTheme.typography.bodySmall)
                                }
                                if (order.status != "ACTIVE") {
                                    // onDismiss runs only after the suspend call returns, so the
                                    // sheet stays open while activation is in progress.
                                    Button(onClick = { scope.launch { repository.activateExistingOpenOrder(profile, order.contextKey); onDismiss() } }) { Text("ACTIVER") }
                                } else {
                                    // The active order needs no switch, so its card only offers to
                                    // close the sheet.
                                    AssistChip(onClick = onDismiss, label = { Text("Fermer") })
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // Because the list is weighted, this footer stays visible below it however many orders
            // there are.
            Text("Les commandes finalisées ne figurent plus ici : elles restent dans les ventes locales et l’audit.", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(10.dp))
        }
    }
}
