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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.R
import com.lanvotro.lite.data.LocalCustomerEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.filterE164PhoneInput
import com.lanvotro.lite.data.isValidCustomerEmail
import com.lanvotro.lite.data.isValidE164Phone
import kotlinx.coroutines.launch

@Composable
private fun CustomersScreen(repository: LocalSalesRepository) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val refreshTick = remember { mutableIntStateOf(0) }
    val customers = remember { mutableStateOf<List<LocalCustomerEntity>>(emptyList()) }
    val search = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }

    // Reloads the list whenever the search text changes or a customer was added.
    val tick = refreshTick.intValue
    // A change to either key cancels any load still running and starts a new one, so only the
    // latest query sets the list.
    LaunchedEffect(tick, search.value) {
        customers.value = repository.searchCustomersNow(search.value)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SnackbarHost(snackbar)
        Text("Répertoire clients local", fontWeight = FontWeight.Bold)
        OutlinedTextField(
            search.value,
            { search.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Recherche nom/téléphone") },
            singleLine = true,
        )
        OutlinedTextField(
            name.value,
            { name.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nom client") },
            singleLine = true,
        )
        OutlinedTextField(
            phone.value,
            { raw -> phone.value = filterE164PhoneInput(raw) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.customer_phone_label)) },
            supportingText = { Text("+22900000000") },
            singleLine = true,
            keyboardOptions =
                androidx.compose.foundation.text.KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                ),
        )
        OutlinedTextField(
            email.value,
            { w -> email.value = w.trim() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.customer_email_label)) },
            singleLine = true,
            keyboardOptions =
                androidx.compose.foundation.text.KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                ),
        )
        // The button is enabled only when the name is not blank and both validators accept the
        // current phone and e-mail.
        Button(
            onClick = {
                val n = name.value.trim()
                if (n.isBlank()) return@Button
                val pNorm = phone.value
                scope.launch {
                    // Fields are cleared and the list refreshed only after the save returns. If it
                    // throws, the typed values stay so the user can retry.
                    try {
                        repository.saveCustomerLocal(
                            name = n,
                            phone = pNorm,
                            email = email.value.trim().lowercase(),
                        )
                        // These messages are shown after the save has already happened, so every
                        // branch follows a stored record.
                        if (pNorm.isNotEmpty() && !isValidE164Phone(pNorm)) {
                            snackbar.showSnackbar("Format téléphone ignoré (E.164 attendu avec +).")
                        } else if (!isValidCustomerEmail(email.value)) {
                            snackbar.showSnackbar("E-mail invalide — corrige ou laisse vide.")
                        } else {
                            snackbar.showSnackbar("Client enregistré (hors-ligne)")
                        }
                        name.value = ""
                        phone.value = ""
                        email.value = ""
                        // Bumping the counter changes the effect key, which reloads the list with
                        // the current search text.
                        refreshTick.intValue += 1
                    } catch (e: Exception) {
                        // A null exception message falls back to a generic failure text.
                        snackbar.showSnackbar(e.message ?: "Échec")
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = name.value.isNotBlank() &&
                isValidE164Phone(phone.value) &&
                isValidCustomerEmail(email.value),
        ) { Text("Ajouter client") }
        HorizontalDivider()
        Text(
            "${customers.value.size} client(s)",
            style = MaterialTheme.typography.labelMedium,
        )
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keying by id keeps each card's identity across reloads. Two items with the same id
            // would make the list throw.
            items(customers.value, key = { it.id }) { item ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(8.dp)) {
                        Text(item.name, fontWeight = FontWeight.SemiBold)
                        Text(item.phone ?: "-", style = MaterialTheme.typography.bodySmall)
                        Text(item.email ?: "-", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
