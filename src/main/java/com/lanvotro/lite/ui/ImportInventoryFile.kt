/*
 * Reads an import file from a URI and parses it. Each parsed row is then matched to the given
 * catalog and location lists, and the results are published into Compose state. If reading or
 * parsing fails, the parsed and resolved state are cleared and a snackbar appears. Otherwise,
 * lookup failures are listed alongside the parser's own errors.
 */
package com.lanvotro.lite.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.CatalogItemEntity
import com.lanvotro.lite.data.InventoryImportParsed
import com.lanvotro.lite.data.InventoryImportResolvedRow
import com.lanvotro.lite.data.InventoryLocationEntity
import com.lanvotro.lite.data.parseInventoryImportFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importInventoryFile(
    busy: MutableState<Boolean>,
    uri: Uri,
    context: Context,
    fileName: MutableState<String>,
    parsed: MutableState<InventoryImportParsed?>,
    catalog: List<CatalogItemEntity>,
    locations: List<InventoryLocationEntity>,
    resolved: MutableState<List<InventoryImportResolvedRow>>,
    errors: MutableState<List<String>>,
    snackbar: SnackbarHostState,
) {
    // Stays true until the end, including while any failure snackbar is shown.
    busy.value = true
    runCatching {
        // For example, a segment 'docs/stock.csv' gives 'stock.csv'; a missing or blank segment
        // gives 'stock_import'.
        val name = uri.lastPathSegment?.substringAfterLast('/').orEmpty().ifBlank { "stock_import" }
        val bytes = withContext(Dispatchers.IO) { readInventoryFileBytes(context, uri) }
        name to parseInventoryImportFile(name, bytes)
    }.onSuccess { (name, p) ->
        fileName.value = name
        parsed.value = p

        val resolvedRows = mutableListOf<InventoryImportResolvedRow>()
        val errs = mutableListOf<String>()

        p.rows.forEach { row ->
            // An article matches by id or, failing that, by barcode
            val article = catalog.firstOrNull { it.id.equals(row.sku, ignoreCase = true) || it.barcode.equals(row.sku, ignoreCase = true) }
            val depot = locations.firstOrNull { it.code.equals(row.locationCode, ignoreCase = true) }
            // Both lookups are reported separately, so one line can add two errors; only rows
            // where both match are resolved.
            if (article == null) errs += "Ligne ${row.lineNumber} : article '${row.sku}' introuvable"
            if (depot == null) errs += "Ligne ${row.lineNumber} : dépôt '${row.locationCode}' introuvable"
            if (article != null && depot != null) {
                resolvedRows += InventoryImportResolvedRow(row.lineNumber, row.operation, article.id, depot.id, row.quantity, row.reference, row.note)
            }
        }

        resolved.value = resolvedRows
        // Parser errors come first, then lookup errors in row order.
        errors.value = p.errors + errs
    }.onFailure { e ->
        parsed.value = null
        resolved.value = emptyList()
        errors.value = listOf<String>(e.message ?: "Lecture impossible")
        snackbar.showSnackbar(e.message ?: "Lecture impossible")
    }
    busy.value = false
}
