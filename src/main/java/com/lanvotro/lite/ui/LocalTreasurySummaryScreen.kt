/*
 * Loads sales, expenses, financial accounts and a user label into remembered state, then builds a
 * lazy list from them on each recomposition. One effect keyed on the user id fills the four
 * states. Currencies, per-currency sums and the newest-first expense slice are all computed from
 * those states. Each expense row looks up its account by id.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.FinancialAccountEntity
import com.lanvotro.lite.data.LocalExpenseEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.SaleEntity

// Treasury summary: per currency, local sales in, local expenses out and the position (as the
// "bank" treasury screen counts them), then the latest expenses with their account. Compact shows
// the position line and the five latest expenses only.
@Composable
fun LocalTreasurySummaryScreen(
    repository: LocalSalesRepository,
    compact: Boolean,
    currentUserId: String?,
    onOpenSections: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // All four states start empty. Until the effect finishes, the screen shows the fallback
    // currencies with zero positions and no expenses.
    val sales = remember { mutableStateOf(emptyList<SaleEntity>()) }
    val expenses = remember { mutableStateOf(emptyList<LocalExpenseEntity>()) }
    val accounts = remember { mutableStateOf(emptyList<FinancialAccountEntity>()) }
    val userLabel = remember { mutableStateOf("") }
    // The four loads run one after another. A new currentUserId restarts them and cancels any run
    // still in flight.
    LaunchedEffect(currentUserId) {
        sales.value = repository.recentSalesNow()
        expenses.value = repository.expensesNow()
        accounts.value = repository.financialAccountsNow()
        // A null currentUserId leaves the label empty, which hides the second header line.
        userLabel.value = currentUserId?.let { repository.localPermissionContext(it) }?.let { "${it.displayName} · ${it.roleName}" }.orEmpty()
    }
    // Currencies keep first-seen order, sales before expenses, and match as exact strings. For
    // example, sales [CDF, USD] and expenses [USD, EUR] give [CDF, USD, EUR]. When both lists are
    // empty, the fixed three codes are shown with zero amounts.
    val currencies = (sales.value.map { it.currency } + expenses.value.map { it.currency }).distinct().ifEmpty { listOf("USD", "CDF", "EUR") }
    // expensesNow lists the oldest first.
    val latest = expenses.value.asReversed().let { if (compact) it.take(5) else it }
    LazyColumn(modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(Modifier.fillMaxWidth()) {
                Column(Modifier.weight(1f)) {
                    Text("Trésorerie locale", fontWeight = FontWeight.Bold)
                    if (userLabel.value.isNotBlank()) Text(userLabel.value, style = MaterialTheme.typography.bodySmall)
                }
                OutlinedButton(onClick = onOpenSections) { Text("Sections") }
            }
        }
        // The "cur:" prefix keeps currency keys apart from the expense-id keys used later in the
        // same LazyColumn, since keys must be unique across the whole list.
        items(currencies, key = { "cur:$it" }) { currency ->
            val inflow = sales.value.filter { it.currency == currency }.sumOf { it.totalMinor }
            // The position is inflow minus outflow and goes negative when expenses are larger. For
            // example, 15000 in and 4000 out shows 11000.
            val outflow = expenses.value.filter { it.currency == currency }.sumOf { it.amountMinor }
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth().padding(10.dp)) {
                    Row(Modifier.fillMaxWidth()) {
                        Text(currency, Modifier.weight(1f), fontWeight = FontWeight.Black)
                        Text((inflow - outflow).toMoney(currency), fontWeight = FontWeight.Bold)
                    }
                    if (!compact) {
                        Text("Recettes : ${inflow.toMoney(currency)}", style = MaterialTheme.typography.bodySmall)
                        Text("Dépenses : ${outflow.toMoney(currency)}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // The count covers every expense, not only the rows shown. In compact mode with 12
        // expenses it says 12 while five rows appear.
        item { SectionHeader("Dernières dépenses", if (latest.isEmpty()) "Aucune dépense locale." else "${expenses.value.size} dépense(s) locale(s)") }
        items(latest, key = { it.id }) { expense ->
            val account = accounts.value.firstOrNull { it.id == expense.accountId }
            // The second line falls back to the raw accountId when no account matches, and to
            // "Sans compte" when that id is blank.
            EntityRow(
                "${expense.label} · ${expense.amountMinor.toMoney(expense.currency)}",
                listOf("${expense.category} · ${formatEpoch(expense.createdAtEpochMs)}", account?.let { "${it.code} · ${it.name}" } ?: expense.accountId.ifBlank { "Sans compte" }),
            )
        }
    }
}
