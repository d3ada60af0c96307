package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalExpenseEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.SaleEntity
import com.lanvotro.lite.domain.LocalFx

// Shows the estimated local cash position per currency: local sales minus local expenses.
@Composable
private fun TreasuryScreen(repository: LocalSalesRepository) {
    val sales = remember { mutableStateOf<List<SaleEntity>>(emptyList()) }
    val expenses = remember { mutableStateOf<List<LocalExpenseEntity>>(emptyList()) }
    // Keyed on Unit, the load runs once while this screen stays in composition, and both lists
    // stay empty until it completes.
    LaunchedEffect(Unit) {
        sales.value = repository.recentSalesNow()
        expenses.value = repository.expensesNow()
    }
    // Before loading finishes, or when nothing is recorded, the three default currencies still get
    // cards, each showing zero.
    val currencies = (sales.value.map { it.currency } + expenses.value.map { it.currency }).distinct().ifEmpty {
        listOf("USD", "CDF", "EUR")
    }
    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Trésorerie locale estimée", fontWeight = FontWeight.Bold)
        Text("Ventes locales moins dépenses locales. Les dépôts bancaires et rapprochements centraux viendront dans une gate dédiée.", style = MaterialTheme.typography.bodySmall)
        for (currency in currencies) {
            // Totals stay in minor units and per currency, and amounts are never converted between
            // currencies, so each card balances only its own currency.
            val inflow = sales.value.filter { it.currency == currency }.sumOf { it.totalMinor }
            val outflow = expenses.value.filter { it.currency == currency }.sumOf { it.amountMinor }
            ElevatedCard {
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    Text(currency, fontWeight = FontWeight.Black)
                    Text("Recettes : ${LocalFx.format(inflow, currency)}")
                    Text("Dépenses : ${LocalFx.format(outflow, currency)}")
                    // Goes negative when expenses exceed sales in that currency.
                    Text("Position : ${LocalFx.format(inflow - outflow, currency)}", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
