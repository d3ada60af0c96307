/*
 * Lists the site's financial accounts and edits them through a single form. Each form field is its
 * own state. Tapping an account card copies that account into the form and marks it as the one
 * being edited, so the next save passes its id. Every save or deactivation bumps a refresh
 * counter, which relaunches the effect that reloads the list from the repository. Save errors
 * arrive as exceptions and reach the user through the snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.FinancialAccountEntity
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.launch

private val Labels = AdminScreenLabels

// The account types saveFinancialAccount accepts, with their labels.
private val ACCOUNT_TYPES = listOf(
    "RECEIPT" to "Encaissement",
    "EXPENSE" to "Dépense",
    "BANK" to "Banque",
    "MOBILE" to "Mobile money",
    "RECEIVABLE" to "Créances",
)

// Receipt and expense accounts of the local site; payment methods and expenses are linked to them.
@Composable
fun FinancialAccountAdminScreen(repository: LocalSalesRepository) {
    // This counter matters only by changing: incrementing it is the only thing that makes the
    // account list reload.
    val refresh = remember { mutableStateOf(0) }
    val accounts = remember { mutableStateOf(emptyList<FinancialAccountEntity>()) }
    // Null until a card is tapped, and set back to null after a successful save; its id is what
    // the save passes as the first argument.
    val editing = remember { mutableStateOf<FinancialAccountEntity?>(null) }
    val code = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val accountType = remember { mutableStateOf("RECEIPT") }
    val currencyScope = remember { mutableStateOf("MULTI") }
    val isDefault = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // Runs on first composition and again after each refresh increment, so the list is a snapshot
    // taken at that moment, not a live query.
    LaunchedEffect(refresh.value) { accounts.value = repository.financialAccountsNow() }

    LazyColumn(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            SnackbarHost(snackbar)
            Text("Comptes encaissement / dépense", fontWeight = FontWeight.Black)
            Text("Un compte par défaut par type. Les modes de paiement et les dépenses sont liés à un compte actif.", style = MaterialTheme.typography.bodySmall)
        }
        item { OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(), label = Labels.accountCodeLabel, singleLine = true) }
        item { OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = Labels.accountNameLabel, singleLine = true) }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                items(ACCOUNT_TYPES) { (type, label) ->
                    FilterChip(accountType.value == type, { accountType.value = type }, { Text(label) })
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // The currency scope is one of these four fixed codes, and MULTI is preselected.
                listOf("MULTI", "USD", "CDF", "EUR").forEach { currency ->
                    FilterChip(currencyScope.value == currency, { currencyScope.value = currency }, { Text(currency) })
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(isDefault.value, { isDefault.value = it })
                Text("Compte par défaut pour ce type")
            }
        }
        item {
            Button(
                onClick = {
                    scope.launch {
                        runCatching {
                            // Whatever the repository rejects surfaces as an exception, so
                            // runCatching routes it to onFailure and its message into the
                            // snackbar.
                            repository.saveFinancialAccount(editing.value?.id, code.value, name.value, accountType.value, currencyScope.value, isDefault.value)
                        }.onSuccess {
                            // Only the editing target, code, name and default flag are reset; the
                            // account type and currency scope keep their last values for the next
                            // entry.
                            editing.value = null
                            code.value = ""
                            name.value = ""
                            isDefault.value = false
                            // The increment comes after the awaited save, so the reload it
                            // triggers reads the stored result.
                            refresh.value += 1
                            snackbar.showSnackbar("Compte enregistré")
                        }.onFailure { snackbar.showSnackbar(it.message ?: "Erreur compte") }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = code.value.isNotBlank() && name.value.isNotBlank(),
                content = Labels.saveAccountButtonText,
            )
        }
        item(content = Labels.accountListDivider)
        // Account ids key the items, so a card keeps its identity across reloads; LazyColumn
        // requires these keys to be unique.
        items(accounts.value, key = { it.id }) { account ->
            ElevatedCard(
                onClick = {
                    editing.value = account
                    code.value = account.code
                    name.value = account.name
                    accountType.value = account.accountType
                    currencyScope.value = account.currencyScope
                    isDefault.value = account.isDefault
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("${account.code} · ${account.name}", fontWeight = FontWeight.Bold)
                        // A type missing from ACCOUNT_TYPES is shown by its raw code; for example,
                        // a stored "CASH" prints as CASH.
                        val typeLabel = ACCOUNT_TYPES.firstOrNull { it.first == account.accountType }?.second ?: account.accountType
                        Text("$typeLabel · ${account.currencyScope}${if (account.isDefault) " · par défaut" else ""}", style = MaterialTheme.typography.bodySmall)
                    }
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // The list reloads only once this repository call has returned.
                                repository.deactivateFinancialAccount(account.id)
                                refresh.value += 1
                            }
                        },
                        content = Labels.deactivateAccountButtonText,
                    )
                }
            }
        }
    }
}
