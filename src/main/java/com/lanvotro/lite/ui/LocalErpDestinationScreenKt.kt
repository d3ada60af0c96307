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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.SaleEntity
import com.lanvotro.lite.domain.LocalFx

// Income screen: loads the recent sales, totals them by currency and lists the results.
@Composable
private fun IncomeScreen(repository: LocalSalesRepository) {
    var sales by remember { mutableStateOf<List<SaleEntity>>(emptyList()) }
    // Runs once when the screen enters composition, so totals and the list stay empty until the
    // load finishes.
    LaunchedEffect(Unit) { sales = repository.recentSalesNow() }
    // Recomputed only when a new sales list is assigned. Amounts are summed per currency in minor
    // units and never mixed across currencies, e.g. EUR sales of 1500 and 250 give EUR 1750. Cards
    // follow each currency's first appearance in sales.
    val totals = remember(sales) { sales.groupBy { it.currency }.mapValues { (_, rows) -> rows.sumOf { it.totalMinor } } }
    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Recettes / Encaissements locaux", fontWeight = FontWeight.Bold)
        totals.forEach { (currency, total) -> ElevatedCard { Row(Modifier.fillMaxWidth().padding(12.dp)) { Text(currency, Modifier.weight(1f), fontWeight = FontWeight.Bold); Text(LocalFx.format(total, currency), fontWeight = FontWeight.Black) } } }
        HorizontalDivider()
        // Ids must be unique, because LazyColumn rejects duplicate keys.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) { items(sales, key = { it.id }) { sale -> IncomeRow(sale) } }
    }
}
