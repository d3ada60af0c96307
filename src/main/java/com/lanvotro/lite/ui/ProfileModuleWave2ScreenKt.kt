package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.ClinicLocalActEntity
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.launch

// Clinic acts screen: loads the acts, keeps the form fields, and draws the inputs,
// the money row and the acts list.
@Composable
fun ClinicLocalActsScreen(
    repository: LocalSalesRepository,
    onUseContext: () -> Unit,
) {
    val acts = remember { mutableStateOf(listOf<ClinicLocalActEntity>()) }
    val patient = remember { mutableStateOf("") }
    val act = remember { mutableStateOf("") }
    val payer = remember { mutableStateOf("Patient") }
    val amount = remember { mutableStateOf("") }
    val currency = remember { mutableStateOf("USD") }
    val selectedActId = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Keyed on selectedActId, which serves only as a reload counter: the effect loads once at 0
    // and again after each insert bumps it.
    LaunchedEffect(selectedActId.value) { acts.value = repository.clinicActsNow() }

    // Saves the act, clears the fields and bumps the effect key so the list reloads.
    fun createAct() {
        scope.launch {
            // Amount accepts a decimal comma, so "12,5" is stored as 12.5; empty or unparseable
            // input is stored as 0.0. A blank payer becomes "Patient" and a blank currency "USD".
            repository.insertClinicAct(
                ClinicLocalActEntity(
                    patientName = patient.value.trim(),
                    actName = act.value.trim(),
                    payerType = payer.value.trim().ifBlank { "Patient" },
                    amount = amount.value.replace(",", ".").toDoubleOrNull() ?: 0.0,
                    currency = currency.value.ifBlank { "USD" },
                )
            )
            // Fields are cleared only after the insert returns, so a failed insert leaves the
            // input in place. Payer and currency keep their values for the next entry.
            patient.value = ""
            act.value = ""
            amount.value = ""
            selectedActId.value++
        }
    }

    Column(
        modifier =
            Modifier.fillMaxSize()
                .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Clinique · Patients / Actes / Payeurs", fontWeight = FontWeight.Bold)
        Text(
            "Le patient/acte sélectionné devient le contexte de la vente commune.",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(patient.value, { patient.value = it }, label = { Text("Patient / lot") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(act.value, { act.value = it }, label = { Text("Acte") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(payer.value, { payer.value = it }, label = { Text("Payeur") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        MoneyRow(amount.value, { amount.value = it }, currency.value, { currency.value = it }, "Montant")
        // Patient and act are the only required fields; the other fields fall back to defaults on
        // save.
        Button(onClick = { createAct() }, modifier = Modifier.fillMaxWidth(), enabled = patient.value.isNotBlank() && act.value.isNotBlank()) {
            Text("Créer contexte")
        }
        // weight(1f) gives the list the height left below the form, so the list scrolls while the
        // inputs stay visible.
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Ids must be unique, since LazyColumn rejects duplicate keys.
            items(acts.value, key = { it.id }) { item ->
                Card {
                    Column(Modifier.fillMaxWidth().padding(8.dp)) {
                        Text(item.actName, fontWeight = FontWeight.Bold)
                        Text("${item.patientName} · ${item.payerType} · ${item.amount} ${item.currency}", style = MaterialTheme.typography.bodySmall)
                        Text("${item.status} · ${item.syncStatus}", style = MaterialTheme.typography.bodySmall)
                        Button({
                            onUseContext()
                        }, modifier = Modifier.fillMaxWidth()) {
                            Text("Utiliser pour vendre (acte terminé → payé)")
                        }
                    }
                }
            }
        }
    }
}
