/*
 * Renders one production sector as an elevated card in a lazy list, picking the sector by index.
 * The printer and display lists, coroutine scope, repository, operator code, refresh counter and
 * snackbar are stored as given and passed straight to sectorCardContent, which builds the card
 * body.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.RestaurantProductionSectorEntity
import kotlinx.coroutines.CoroutineScope

internal class SectorItem(
    private val items: List<RestaurantProductionSectorEntity>,
    private val printers: List<*>,
    private val kdsDisplays: List<*>,
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val operatorCode: String,
    private val refreshDelegate: MutableIntState,
    private val snackbar: SnackbarHostState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val sector = items[index]
        ElevatedCard {
            sectorCardContent(sector, printers, kdsDisplays, scope, repository, operatorCode, refreshDelegate, snackbar)
        }
    }
}
