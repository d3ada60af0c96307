package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.FinancialAccountEntity
import com.lanvotro.lite.data.LocalExpenseEntity
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.launch

/**
 * Form for recording a local expense, with the list of recorded expenses underneath.
 */
@Composable
private fun ExpenseScreen(repository: LocalSalesRepository) {
    var refreshKey by remember { mutableStateOf(0) }
    var expenses by remember { mutableStateOf(emptyList<LocalExpenseEntity>()) }
    var description by remember { mutableStateOf("") }
    var operation by remember { mutableStateOf("OPÉRATION") }
    var amountText by remember { mutableStateOf("") }
    var currency by remember { mutableStateOf("USD") }
    var accounts by remember { mutableStateOf(emptyList<FinancialAccountEntity>()) }
    var accountId by remember { mutableStateOf("") }
    var menuExpanded by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Reload expenses and expense accounts whenever refreshKey changes.
    LaunchedEffect(refreshKey) {
        expenses = repository.expensesNow()
        // Only accounts of type "EXPENSE" are offered in the picker.
        accounts = repository.financialAccountsNow().filter { it.accountType == "EXPENSE" }
        // Picks the first expense account only while nothing is selected, so a user's choice
        // survives reloads. With no accounts it stays "".
        if (accountId.isBlank()) accountId = accounts.firstOrNull()?.id.orEmpty()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SnackbarHost(hostState = snackbarHostState)
        Text("Nouvelle dépense locale", fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            label = { Text("Libellé de la dépense") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(value = operation, onValueChange = { operation = it }, label = { Text("Nom OPÉRATION") }, modifier = Modifier.weight(1f), singleLine = true)
            OutlinedTextField(value = amountText, onValueChange = { amountText = it }, label = { Text("Montant") }, modifier = Modifier.weight(1f), singleLine = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Changing currency re-parses the same amount text, because parseMoneyMinor depends on
            // the currency.
            listOf("USD", "CDF", "EUR").forEach { code -> FilterChip(selected = currency == code, onClick = { currency = code }, label = { Text(code) }) }
        }
        Box {
            OutlinedButton(onClick = { menuExpanded = true }, modifier = Modifier.fillMaxWidth()) {
                // A blank or unknown accountId matches nothing, so the button shows the "non
                // défini" label.
                val selected = accounts.firstOrNull { it.id == accountId }
                Text(selected?.let { "${it.code} · ${it.name}" } ?: "Compte de dépense : non défini")
            }
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                accounts.forEach { account ->
                    DropdownMenuItem(text = { Text("${account.code} · ${account.name}") }, onClick = {
                        accountId = account.id
                        menuExpanded = false
                    })
                }
            }
        }
        // Used only to enable the save button. The click handler parses the text again, so the
        // saved amount matches the current text and currency.
        val parsedAmount = parseMoneyMinor(amountText, currency)
        Button(
            onClick = {
                val amountMinor = parseMoneyMinor(amountText, currency)
                scope.launch {
                    // The block check runs at save time with the current clock. If it finds a
                    // block, nothing is saved and the form keeps its values.
                    val blocking = repository.blockingOperationOrNull(System.currentTimeMillis(), "MANAGEMENT")
                    if (blocking != null) {
                        snackbarHostState.showSnackbar("Opération bloquée : dépense refusée après ${blocking.closeAt}, autorisée jusqu'à ${blocking.absoluteDeadline}")
                        return@launch
                    }
                    // Currency and account are left as they are after a save, so several expenses
                    // can be entered in a row.
                    repository.saveExpense(description, operation, amountMinor, currency, accountId)
                    description = ""
                    amountText = ""
                    operation = "OPÉRATION"
                    // Bumping the key restarts the LaunchedEffect above, which reloads expenses
                    // and accounts from the repository.
                    refreshKey++
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = description.isNotBlank() && parsedAmount > 0L,
        ) { Text("Enregistrer la dépense") }
        HorizontalDivider()
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // Keys must be unique. Compose rejects duplicate keys in a lazy list.
            items(expenses, key = { it.id }) { expense ->
                ListItem(
                    headlineContent = { Text(expense.description, fontWeight = FontWeight.SemiBold) },
                    supportingContent = { Text("${expense.operationName} · ${expense.expenseDate} · ${expense.expenseAccountCode} ${expense.expenseAccountName}") },
                    trailingContent = { Text("${formatMinor(expense.amountMinor, expense.currency)} ${expense.currency}", fontWeight = FontWeight.Bold) },
                )
            }
        }
    }
}
