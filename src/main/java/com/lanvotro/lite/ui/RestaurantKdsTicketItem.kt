/*
 * Renders one row of a lazy kitchen ticket list by index: it picks the ticket, fetches that
 * ticket's lines from a shared state map keyed by ticket id, and hands both to
 * RestaurantKdsTicketCard inside an elevated card. All other constructor values are passed through
 * unchanged, so every row shares the same state, scope, repository and flags.
 */
package com.lanvotro.lite.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.RestaurantKitchenTicketEntity
import com.lanvotro.lite.data.RestaurantKitchenTicketLineEntity
import kotlinx.coroutines.CoroutineScope

// Row of the kitchen display list: one elevated card per ticket, holding that ticket's lines.
private class RestaurantKdsTicketItem(
    private val items: List<RestaurantKitchenTicketEntity>,
    private val linesByTicket: MutableState<Map<String, List<RestaurantKitchenTicketLineEntity>>>,
    private val historyMode: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val repository: LocalSalesRepository?,
    private val operatorCode: String,
    private val canAdvance: Boolean,
    private val androidContext: Context?,
    private val canPrint: Boolean,
    private val snackbar: SnackbarHostState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                    // The index must lie within items, or this throws IndexOutOfBoundsException.
                    val ticket = items[index]
                    // Reading value during composition makes the row recompose when the map is
                    // replaced; a ticket with no entry gets an empty list instead of failing.
                    val lines = linesByTicket.value[ticket.id].orEmpty()
                    ElevatedCard {
                        // historyMode is passed as the state object itself, not its current value,
                        // so every card shares one holder.
                        RestaurantKdsTicketCard(
                            lines = lines,
                            ticket = ticket,
                            historyMode = historyMode,
                            coroutineScope = coroutineScope,
                            repository = repository,
                            operatorCode = operatorCode,
                            canAdvance = canAdvance,
                            androidContext = androidContext,
                            canPrint = canPrint,
                            snackbar = snackbar,
                        )
                    }
    }
}
