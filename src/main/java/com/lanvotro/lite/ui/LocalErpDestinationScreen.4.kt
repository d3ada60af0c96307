package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.CatalogItemEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.domain.SalesProfile

@Composable
private fun CatalogScreen(repository: LocalSalesRepository, profile: SalesProfile) {
    val all = remember { mutableStateOf<List<CatalogItemEntity>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    // Keyed on Unit, so the catalog loads once while this screen stays composed. Until it returns,
    // the list is empty and the count shows 0.
    LaunchedEffect(Unit) { all.value = repository.allCatalog() }
    // Recomputed only when the loaded list, the query or the profile changes. The query is trimmed
    // and lowercased once here, so a blank query lists every item the profile may see.
    val filtered = remember(all.value, query.value, profile) {
        val search = query.value.trim().lowercase()
        // The STANDARD profile sees every item; a search matches the designation, the id or the barcode.
        all.value.filter { item ->
            val profileOk = item.profileCode == profile.name || profile == SalesProfile.STANDARD
            // A null barcode never matches a non-blank search.
            profileOk && (search.isBlank() || item.designation.lowercase().contains(search) || item.id.lowercase().contains(search) || (item.barcode ?: "").lowercase().contains(search))
        }
    }
    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = { Text("Rechercher ID / désignation / code-barres") }, singleLine = true)
        Text("${filtered.size} article(s) · ${profile.label}", style = MaterialTheme.typography.labelMedium)
        // Item ids must be unique, because LazyColumn rejects duplicate keys.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) { items(filtered, key = { it.id }) { item -> CatalogItemRow(item) } }
    }
}
