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
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.PharmacyLocalLotEntity
import kotlinx.coroutines.launch

@Composable
fun PharmacyLocalLotsScreen(repository: LocalSalesRepository, onUseContext: () -> Unit) {
    val rows = remember { mutableStateOf<List<PharmacyLocalLotEntity>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    val batch = remember { mutableStateOf("") }
    val quantity = remember { mutableStateOf("365") }
    val expiry = remember { mutableStateOf("") }
    // This counts saves, not selections. Its first value also keys the initial load when the
    // screen opens.
    val selectedCount = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // Reloads the lots whenever the counter changes after a save.
    LaunchedEffect(selectedCount.value) { rows.value = repository.pharmacyLotsNow() }

    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Pharmacie · Lots / Péremptions", fontWeight = FontWeight.Bold)
        Text("Le lot choisi devient un contexte transactionnel. La décrémentation fine par lot reste une évolution spécialisée ultérieure.", style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = { Text("Produit") }, singleLine = true)
        OutlinedTextField(batch.value, { batch.value = it }, Modifier.fillMaxWidth(), label = { Text("Numéro de lot") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(expiry.value, { expiry.value = it }, Modifier.weight(1f), label = { Text("Péremption") }, singleLine = true)
            OutlinedTextField(quantity.value, { quantity.value = it }, Modifier.weight(1f), label = { Text("Quantité") }, singleLine = true)
        }
        Button({
            scope.launch {
                // A blank or non-numeric quantity is stored as 0 rather than blocking the save.
                // Expiry may also be saved blank, since only product and lot number gate the
                // button.
                repository.savePharmacyLot(PharmacyLocalLotEntity(itemLabel = query.value, batchNumber = batch.value, expiryDate = expiry.value, quantity = quantity.value.toIntOrNull() ?: 0))
                query.value = ""
                batch.value = ""
                expiry.value = ""
                // The quantity field resets to its starting default, not to empty.
                quantity.value = "365"
                // This must run after the save returns so the reload triggered by the counter sees
                // the new lot.
                selectedCount.value++
            }
        }, Modifier.fillMaxWidth(), enabled = query.value.isNotBlank() && batch.value.isNotBlank()) { Text("Ajouter contexte lot") }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Lot ids act as list keys, so they must be unique. Compose rejects duplicate keys in
            // a lazy list.
            items(rows.value, key = { it.id }) { lot ->
                AppCard { Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(lot.itemLabel, fontWeight = FontWeight.Bold); Text("Lot: ${lot.batchNumber} · Péremption: ${lot.expiryDate} · Qty: ${lot.quantity}")
                    // The lot itself is not passed on. The callback receives no lot data.
                    Button({ onUseContext() }) { Text("Utiliser dans Vente") }
                } }
            }
        }
    }
}
