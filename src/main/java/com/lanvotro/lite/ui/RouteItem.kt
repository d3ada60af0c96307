/*
 * Renders one catalog item as a card that shows its current production sector and a row of sector
 * chips. An instance holds the item list, the route and sector lookups, and the shared state that
 * the chips need. The lazy list calls it with an index, which selects the item. The sector comes
 * from the item's route, or else from the sector coded GENERAL. All of this is handed on to
 * routeChipsContent.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.CatalogItemEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.RestaurantItemProductionRouteEntity
import com.lanvotro.lite.data.RestaurantProductionSectorEntity
import kotlinx.coroutines.CoroutineScope

internal class RouteItem(
    private val items: List<CatalogItemEntity>,
    private val routeByItem: Map<String, RestaurantItemProductionRouteEntity>,
    private val sectorById: Map<String, RestaurantProductionSectorEntity>,
    private val sectorsDelegate: MutableState<List<RestaurantProductionSectorEntity>>,
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val operatorCode: String,
    private val refreshDelegate: MutableIntState,
    private val snackbar: SnackbarHostState,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        val route = routeByItem[item.id]
        // Items without a known route fall back to the GENERAL sector
        val sector = route?.let { sectorById[it.sectorId] } ?: sectorsDelegate.value.firstOrNull { it.code == "GENERAL" }
        ElevatedCard {
            Column(
                modifier = Modifier.fillMaxWidth().padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                Text(item.designation, fontWeight = FontWeight.Bold)
                // With no resolved sector the label ends in the literal "Général", so an item id
                // "A1" reads "A1 · actuel : Général".
                Text(
                    "${item.id} · actuel : ${sector?.name ?: "Général"}",
                    style = MaterialTheme.typography.bodySmall
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Passes the resolved sector, which may be null, along with the state holder,
                    // refresh counter and snackbar unchanged.
                    routeChipsContent(sectorsDelegate, sector, scope, repository, item, operatorCode, refreshDelegate, snackbar)
                }
            }
        }
    }
}
