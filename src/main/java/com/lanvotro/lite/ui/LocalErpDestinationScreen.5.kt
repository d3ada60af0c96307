package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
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
import com.lanvotro.lite.data.CatalogItemEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.StockMovementEntity

// Stock screen: loads the local stock movements and the catalog, totals quantities per item,
// and lists them.
@Composable
private fun StockScreen(repository: LocalSalesRepository) {
    var rows by remember { mutableStateOf<List<StockMovementEntity>>(emptyList()) }
    var catalog by remember { mutableStateOf<Map<String, CatalogItemEntity>>(emptyMap()) }

    // Runs once while the screen stays composed. Rows are set before the catalog, so the list may
    // first show raw item ids until names arrive.
    LaunchedEffect(Unit) {
        rows = repository.recentStockMovements()
        catalog = repository.allCatalog().associateBy { it.id }
    }

    // Net quantity per item: outgoing movement types subtract, every other type adds.
    val balances = remember(rows) {
        // Items with no movements never appear. Example: an entry of 10 then a VENTE of 3 gives 7.
        // Unknown types count as incoming, and a balance can go negative.
        rows.groupBy { it.itemId }.mapValues { (_, movements) ->
            movements.sumOf { movement ->
                when (movement.movementType) {
                    "SORTIE", "LIVRAISON_CLIENT", "VENTE", "AJUSTEMENT_SORTIE" -> -movement.quantity
                    else -> movement.quantity
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Mouvements de stock locaux", fontWeight = FontWeight.Bold)
        Text(
            "Le solde ci-dessous reflète les mouvements présents sur cet appareil, pas encore le stock central consolidé.",
            style = MaterialTheme.typography.bodySmall
        )

        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Sorted by catalog name, falling back to the item id, so the order can change once
            // the catalog loads.
            val sortedBalances = balances.entries.sortedBy { catalog[it.key]?.name ?: it.key }
            // Ids are unique because they are the map keys, and LazyColumn requires unique keys.
            items(sortedBalances, key = { it.key }) { entry ->
                Text("${catalog[entry.key]?.name ?: entry.key} : ${entry.value}")
            }
        }
    }
}
