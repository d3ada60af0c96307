package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalCustomerEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.filterE164PhoneInput
import com.lanvotro.lite.data.isValidCustomerEmail
import com.lanvotro.lite.data.isValidE164Phone
import kotlinx.coroutines.launch

// Boutique quick-customer screen: loads customers and lets the user enter a name, phone and email
// before saving; the list reloads whenever the reload key changes.
@Composable
fun BoutiqueQuickCustomerScreen(
    repository: LocalSalesRepository,
    onUseContext: () -> Unit,
) {
    var customers by remember { mutableStateOf<List<LocalCustomerEntity>>(emptyList()) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var reloadKey by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // Runs on first composition and again whenever reloadKey changes; a change cancels any load
    // still running.
    LaunchedEffect(reloadKey) {
        customers = repository.customersNow()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Boutique · Client rapide", fontWeight = FontWeight.Bold)
        Text(
            "Choisissez un client pour l’attacher à la vente commune WOLO.",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nom") },
            singleLine = true,
        )
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = filterE164PhoneInput(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Téléphone") },
            supportingText = { Text("Format international (E.164)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
        )
        OutlinedTextField(
            value = email,
            onValueChange = { email = it.trim() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
        Button(
            onClick = {
                scope.launch {
                    val trimmedEmail = email.trim()
                    repository.upsertCustomer(
                        name = name.trim(),
                        phone = phone.trim().takeIf { it.isNotBlank() },
                        email = trimmedEmail.takeIf { it.isNotBlank() },
                        tag = "VIEWER",
                        notes = "Boutique quick",
                    )
                    // Fields are cleared only after the upsert returns. The blank name then
                    // disables the button until a new entry is typed.
                    name = ""
                    phone = ""
                    email = ""
                    // Bumping the key restarts the LaunchedEffect above, so the list is fetched
                    // again and shows the customer just saved.
                    reloadKey += 1
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = name.isNotBlank() &&
                isValidE164Phone(phone) &&
                isValidCustomerEmail(email),
        ) {
            Text("Enregistrer client")
        }
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Rows are keyed by customer id, which keeps row state attached to the right customer
            // across reloads; Compose throws if two customers share an id.
            items(items = customers, key = { customer -> customer.id }) { customer ->
                PosInputCard {
                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("${customer.name} · ${customer.tag}", fontWeight = FontWeight.SemiBold)
                        Text("${customer.phone ?: "Sans téléphone"} · ${customer.email ?: "Sans email"}")
                        Button(
                            onClick = onUseContext,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("Utiliser le contexte WOLO")
                        }
                    }
                }
            }
        }
    }
}
