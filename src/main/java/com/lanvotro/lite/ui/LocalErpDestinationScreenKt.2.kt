package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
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
import com.lanvotro.lite.data.EndDayRecordEntity
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.launch

// End-of-day screen: keeps the screen state, starts the load of the local records, lays out the
// currency chips, the action button and the list of records.
@Composable
private fun EndDayScreen(repository: LocalSalesRepository) {
    var refreshKey by remember { mutableStateOf(0) }
    var records by remember { mutableStateOf<List<EndDayRecordEntity>>(emptyList()) }
    var currency by remember { mutableStateOf("USD") }
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    // Keyed on refreshKey, so the records load once on first composition and again each time
    // refreshKey changes.
    LaunchedEffect(refreshKey) { records = repository.endDaysNow() }
    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SnackbarHost(snack)
        Text("Fin de journée locale", fontWeight = FontWeight.Bold)
        Text("Snapshot local de ventes/dépenses de l’appareil. La clôture multi-site officielle sera serveur.", style = MaterialTheme.typography.bodySmall)
        // The chips only pick the currency for the next save; they do not filter the list.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("USD", "CDF", "EUR").forEach { code -> FilterChip(selected = currency == code, onClick = { currency = code }, label = { Text(code) }) } }
        Button(
            onClick = {
                scope.launch {
                    try {
                        repository.recordLocalEndOfDay(currency)
                        snack.showSnackbar("Fin de journée locale enregistrée.")
                        // Runs only after a successful save. showSnackbar suspends until the
                        // snackbar is dismissed or times out, so the list reloads after the
                        // message goes away, not at once.
                        refreshKey++
                    } catch (t: Throwable) {
                        // Falls back to a fixed text when the error has no message.
                        snack.showSnackbar(t.message ?: "Impossible de clôturer la journée.")
                    }
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Enregistrer la fin de journée locale") }
        HorizontalDivider()
        // Each record's own saleCurrency formats its amounts, not the selected chip. The row key
        // is the record id, so ids must be unique; LazyColumn rejects duplicate keys.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) { items(records, key = { it.id }) { record -> EntityRow("Local ${record.endDate}", listOf("${record.totalSales.toMoney(record.saleCurrency)} ventes", "${record.totalExpenses.toMoney(record.saleCurrency)} dépenses", "${record.profit.toMoney(record.saleCurrency)} résultat", "${record.soldQuantity} unités")) } }
    }
}
