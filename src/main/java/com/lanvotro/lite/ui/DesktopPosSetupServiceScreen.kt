/*
 * Shows the POS print setup behind a role check and a two-tab switch. The screen itself keeps only
 * two pieces of state: which tab is shown and which sales profile is picked. Loading and saving
 * belong to ReceiptConfigurationScreen and HardwareConfigurationScreen, which both get role.name
 * as the operator code.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.domain.SalesProfile

/**
 * Print setup opened from the POS: the receipt layout and the printers with their routes. A
 * cashier only gets the way back to the sale.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DesktopPosSetupServiceScreen(
    repository: LocalSalesRepository,
    role: AndroidUiRole,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tab keys are plain strings, so any value other than "TICKET" falls through to the printers
    // branch.
    var tab by remember { mutableStateOf("TICKET") }
    // The picked profile is remembered here rather than inside a tab, so it survives switching
    // between the two tabs.
    var profile by remember { mutableStateOf(SalesProfile.STANDARD) }
    Column(modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onBack) { Text("← Retour à la vente") }
            Text("Impression POS", fontWeight = FontWeight.Black)
        }
        // Roles are compared by rank, so every role ranked below SUPERVISOR gets only the back
        // button, the title and this notice.
        if (role.rank < AndroidUiRole.SUPERVISOR.rank) {
            Text("La configuration de l'impression est réservée au superviseur ou à l'administrateur.")
            // Returning from the Column's content lambda ends it early, so neither the tabs nor
            // the setup screens are composed for these roles.
            return@Column
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(tab == "TICKET", { tab = "TICKET" }, label = { Text("Ticket") })
            FilterChip(tab == "PRINTERS", { tab = "PRINTERS" }, label = { Text("Imprimantes") })
        }
        if (tab == "TICKET") {
            ReceiptConfigurationScreen(repository, role.name)
        } else {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // One chip per SalesProfile entry; the chosen profile is handed to
                // HardwareConfigurationScreen below.
                SalesProfile.entries.forEach { p -> FilterChip(profile == p, { profile = p }, label = { Text(p.label) }) }
            }
            HardwareConfigurationScreen(repository, profile, role.name)
        }
    }
}
