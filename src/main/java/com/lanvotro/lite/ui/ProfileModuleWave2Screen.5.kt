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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.SchoolLocalFeeEntity
import kotlinx.coroutines.launch

// School fee lines (student / period / fees) that a sale can be attached to.
@Composable
fun SchoolLocalFeesScreen(repository: LocalSalesRepository, onUseContext: () -> Unit) {
    var rows by remember { mutableStateOf(emptyList<SchoolLocalFeeEntity>()) }
    var lineInput by remember { mutableStateOf("") }
    var studentInput by remember { mutableStateOf("") }
    var periodInput by remember { mutableStateOf("") }
    var amountInput by remember { mutableStateOf("") }
    var currencyInput by remember { mutableStateOf("USD") }
    var paid by remember { mutableStateOf(true) }
    // Despite its name, this is a reload counter rather than a row position. Its starting value of
    // 0 gives one initial load.
    var selectedRowIndex by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // Reloads the rows whenever the counter is bumped after an insert.
    LaunchedEffect(selectedRowIndex) {
        rows = repository.schoolFeesNow()
    }

    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("École · Élèves / Frais / Périodes", fontWeight = FontWeight.Bold)
        Text("Choisissez une ligne élève/période pour rattacher la vente au bon contexte.", style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(value = lineInput, onValueChange = { lineInput = it }, label = { Text("Ligne opérationnelle ou compte école") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(value = studentInput, onValueChange = { studentInput = it }, label = { Text("Élève") }, singleLine = true, modifier = Modifier.weight(1f))
            OutlinedTextField(value = periodInput, onValueChange = { periodInput = it }, label = { Text("Période / mois") }, singleLine = true, modifier = Modifier.weight(1f))
        }
        MoneyRow(amountInput, { amountInput = it }, currencyInput, { currencyInput = it }, "Frais")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = paid, onCheckedChange = { paid = it })
            Text("Payé")
        }
        // Only the line and the period are required. The student and amount may be left empty.
        Button(
            onClick = {
                scope.launch {
                    // An empty or unparseable amount is stored as 0.0. For example, "12,5" fails
                    // to parse because only a dot is read as the decimal separator.
                    val fees = amountInput.toDoubleOrNull() ?: 0.0
                    // The same trimmed line value fills both the operational and school account
                    // ids. Paid is stored as 1 or 0, and a blank currency falls back to "USD".
                    repository.insertSchoolFee(SchoolLocalFeeEntity(operationalInfoId = lineInput.trim(), schoolAccountId = lineInput.trim(), studentLabel = studentInput.trim(), period = periodInput.trim(), feesAmount = fees, paidFlag = if (paid) 1 else 0, currency = currencyInput.trim().ifBlank { "USD" }))
                    // This is bumped only after the insert completes, so the reload it triggers
                    // already includes the new row.
                    selectedRowIndex += 1
                    // The currency is kept for the next entry, and paid goes back to its default
                    // of true.
                    lineInput = ""; studentInput = ""; periodInput = ""; amountInput = ""; paid = true
                }
            },
            enabled = lineInput.isNotBlank() && periodInput.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) { Text("Ajouter élève/période/frais") }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Ids must be unique, because the list throws on duplicate keys.
            items(rows, key = { it.id }) { fee ->
                LocalVerticalCard(
                    stripe = if (fee.paidFlag == 1) Color(0xFF1B8E5A) else Color(0xFFDC2626),
                    title = "${fee.studentLabel} · ${fee.schoolAccountId}",
                    subtitle = "${fee.period} · ${money(fee.feesAmount, fee.currency)} · ${if (fee.paidFlag == 1) "payé" else "impayé"}"
                )
                Button(
                    onClick = {
                        scope.launch {
                            repository.useSchoolFeeContext(fee)
                            // This runs only after the context has been stored, so the caller sees
                            // it.
                            onUseContext()
                        }
                    }
                ) { Text("Utiliser ce contexte") }
            }
        }
    }
}
