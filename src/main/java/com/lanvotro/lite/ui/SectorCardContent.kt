/*
 * Renders one production sector as a card with its code and name, the printer and KDS it uses and,
 * for every sector but GENERAL, a save button. Device names are resolved from the passed lists,
 * and the button's action comes from sectorSaveAction using the class's scope, repository, refresh
 * counter and snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvotro.lite.data.HardwareDeviceEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.RestaurantProductionSectorEntity

import kotlinx.coroutines.CoroutineScope

/**
 * Content is an extension on ColumnScope, so it must be called from inside a Column.
 */
internal class SectorCardContent(
    private val sector: RestaurantProductionSectorEntity,
    private val printers: List<HardwareDeviceEntity>,
    private val kdsDisplays: List<HardwareDeviceEntity>,
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val operatorCode: String,
    private val refresh: MutableIntState,
    private val snackbar: SnackbarHostState,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(sector.code + " · " + sector.name, fontWeight = FontWeight.Bold)
            // When no printer in the list matches the id, the raw id is shown instead; a blank id
            // shows "Non affectée".
            val printerName = printers.firstOrNull { it.id == sector.printerDeviceId }?.name ?: sector.printerDeviceId.ifBlank { "Non affectée" }
            Text("Imprimante : $printerName", style = MaterialTheme.typography.bodySmall)
            // The KDS uses the same lookup, but a blank id shows "Interface WOLO locale".
            val kdsName = kdsDisplays.firstOrNull { it.id == sector.kdsDeviceId }?.name ?: sector.kdsDeviceId.ifBlank { "Interface WOLO locale" }
            Text("KDS : $kdsName", style = MaterialTheme.typography.bodySmall)
            // The default sector has no action button
            if (sector.code != "GENERAL") {
                // The handler is rebuilt only when scope, repository, sector or operator code
                // change. refresh and snackbar are not keys, so the values first captured stay in
                // use.
                val onSave = remember(scope, repository, sector, operatorCode) { sectorSaveAction(scope, repository, sector, operatorCode, refresh, snackbar) }
                TextButton(onClick = onSave) { saveButtonLabel() }
            }
        }
    }
}
