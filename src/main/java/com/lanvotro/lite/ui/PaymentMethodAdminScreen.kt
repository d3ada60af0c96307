/*
 * Shows a Compose admin screen for creating, editing and deactivating payment methods, each tied
 * to one financial account. Form fields are kept in remembered state. The method and account lists
 * come from the repository inside a LaunchedEffect keyed on refreshKey, so each save or
 * deactivation increments that counter to reload both lists. Pressing Modifier on a row copies
 * that method into the form and sets editing, so the next save passes its id to the repository.
 * Saves and deactivations run on the screen's coroutine scope.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.FinancialAccountEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.PaymentMethodEntity
import kotlinx.coroutines.launch

@Composable
fun PaymentMethodAdminScreen(repository: LocalSalesRepository) {
    // Holds no data of its own; incrementing it is the only way the loading effect below is
    // restarted.
    var refreshKey by remember { mutableStateOf(0) }
    var methods by remember { mutableStateOf<List<PaymentMethodEntity>>(emptyList()) }
    var accounts by remember { mutableStateOf<List<FinancialAccountEntity>>(emptyList()) }

    // Null means the form creates a new method; otherwise its id is handed to savePaymentMethod so
    // that row is updated.
    var editing by remember { mutableStateOf<PaymentMethodEntity?>(null) }
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // A chip shows as selected only when this equals its label, so a loaded methodType outside the
    // six labels shows no chip selected and is saved as it is.
    var type by remember { mutableStateOf("CASH") }
    // Stays empty until an account is chosen or auto-filled, which keeps the save button disabled.
    var accountId by remember { mutableStateOf("") }
    var isDefault by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Runs on first composition and again after every increment of refreshKey, reading methods
    // first and then accounts.
    LaunchedEffect(refreshKey) {
        methods = repository.paymentMethodsNow()
        accounts = repository.financialAccountsNow()
        // Fills accountId only when it is blank, so a chosen or loaded account survives a reload;
        // with no accounts it stays empty.
        if (accountId.isBlank()) accountId = accounts.firstOrNull()?.id ?: ""
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(bottom = 20.dp)
    ) {
        item {
            SnackbarHost(hostState = snackbarHostState)
            Text("Modes de paiement", fontWeight = FontWeight.Black)
            Text(
                "Chaque mode doit être lié à un compte financier actif.",
                style = MaterialTheme.typography.bodySmall
            )
        }

        item {
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                label = { Text("Code") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
        }

        item {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Nom affiché") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
        }

        item {
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // A click only replaces type and never clears it, so exactly one type is always
                // set.
                listOf("CASH", "MOBILE", "CARD", "BANK", "CREDIT", "OTHER").forEach { item ->
                    FilterChip(
                        selected = type == item,
                        onClick = { type = item },
                        label = { Text(item) }
                    )
                }
            }
        }

        item {
            Text("Compte lié", fontWeight = FontWeight.Bold)
            // With no accounts nothing can be picked, accountId stays blank and saving stays
            // disabled.
            if (accounts.isEmpty()) {
                Text(
                    "Créez d’abord un compte dans « Comptes encaissement / dépense ».",
                    color = MaterialTheme.colorScheme.error
                )
            } else {
                // Selection compares ids, so only the chip whose id equals accountId is
                // highlighted.
                accounts.forEach { account ->
                    FilterChip(
                        selected = accountId == account.id,
                        onClick = { accountId = account.id },
                        label = { Text("${account.code} · ${account.name}") }
                    )
                    Spacer(Modifier.height(3.dp))
                }
            }
        }

        item {
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(
                    checked = isDefault,
                    onCheckedChange = { isDefault = it }
                )
                Text("Mode de paiement par défaut", modifier = Modifier.padding(top = 12.dp))
            }
        }

        item {
            // isNotBlank treats whitespace as empty. For example, a code of "  " disables the
            // button even though the name and account are filled.
            val valid = code.isNotBlank() && name.isNotBlank() && accountId.isNotBlank()
            Button(
                onClick = {
                    scope.launch {
                        // Receives null for a new method or the edited method's id for an update;
                        // the code and name are trimmed before they are sent.
                        repository.savePaymentMethod(
                            editing?.id,
                            code.trim(),
                            name.trim(),
                            type,
                            accountId,
                            isDefault
                        )
                        // Reset the form and reload the list
                        editing = null
                        // accountId is not reset, so the next new method starts with the account
                        // just used.
                        code = ""
                        name = ""
                        type = "CASH"
                        isDefault = false
                        // The list reloads before the message, which suspends until it is
                        // dismissed or times out, so an edit meanwhile loads the saved values.
                        refreshKey++
                        snackbarHostState.showSnackbar("Mode de paiement enregistré")
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = valid
            ) {
                // Follows editing, so the label returns to creation once a save clears it.
                Text(if (editing == null) "Créer le mode" else "Mettre à jour")
            }
        }

        // Rows are keyed by method id, so each row keeps its identity across reloads; two methods
        // with the same id would make LazyColumn throw.
        items(methods, key = { it.id }) { method ->
            Column(Modifier.fillMaxWidth()) {
                Text("${method.code} · ${method.name}", fontWeight = FontWeight.Bold)
                // Shows the stored type string as it is, without mapping it to a label.
                Text(method.methodType, style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Load the method into the form for editing
                    Button(onClick = {
                        editing = method
                        code = method.code
                        name = method.name
                        type = method.methodType
                        accountId = method.accountId
                        isDefault = method.isDefault
                    }) {
                        Text("Modifier")
                    }
                    Button(onClick = {
                        scope.launch {
                            // Runs before the counter increment, so the reload reads the list
                            // after the deactivation has completed.
                            repository.deactivatePaymentMethod(method.id)
                            refreshKey++
                        }
                    }) {
                        Text("Désactiver")
                    }
                }
            }
        }
    }
}
