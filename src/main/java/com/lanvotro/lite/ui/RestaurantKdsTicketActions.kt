/*
 * Shows the action buttons for one kitchen ticket inside a flow row. The ticket's status picks at
 * most one button, which passes the ticket, operator code and snackbar to a start, finish or
 * complete helper. When production tickets are enabled, an outlined button loads the ticket text
 * in a coroutine and prints it under the restaurant/bar profile. Any load or print failure is
 * shown in the snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.RestaurantKitchenTicketEntity
import com.lanvotro.lite.domain.SalesProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The ticket, coroutine scope, repository and permission flags are fixed per instance; canAdvance
 * gates the status button and canPrint gates printing.
 */
private class RestaurantKdsTicketActions(
    private val ticket: RestaurantKitchenTicketEntity,
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val operatorCode: String,
    private val canAdvance: Boolean,
    private val androidContext: Context,
    private val canPrint: Boolean,
    private val snackbar: SnackbarHostState
) {
    /**
     * As a FlowRowScope extension, Content can only be called from inside a flow row's content.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        // Status strings are matched exactly, so any other status shows no advance button.
        when (ticket.status) {
            "QUEUED" -> Button(
                onClick = { startTicket(scope, repository, ticket, operatorCode, snackbar) },
                enabled = canAdvance,
                content = ticketQueuedLabel
            )
            "IN_PROGRESS" -> Button(
                onClick = { finishTicket(scope, repository, ticket, operatorCode, snackbar) },
                enabled = canAdvance,
                content = ticketInProgressLabel
            )
            "READY" -> Button(
                onClick = { completeTicket(scope, repository, ticket, operatorCode, snackbar) },
                enabled = canAdvance,
                content = ticketReadyLabel
            )
        }
        // Production ticket printing: load the ticket text, then print it
        if (ticket.productionTicketEnabled) {
            // The print job name joins the sector code snapshot and sequence number, e.g. sector
            // GRILL, number 12 gives WOLO-PROD-GRILL-12.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // A failure while loading the text skips printing and shows its message,
                        // or "Bon indisponible" when it has none.
                        runCatching { repository.restaurantKitchenTicketText(ticket.id) }
                            .onSuccess { text ->
                                val result = printReceiptHybrid(
                                    context = androidContext,
                                    repository = repository,
                                    profile = SalesProfile.RESTAURANT_BAR,
                                    jobName = "WOLO-PROD-${ticket.sectorCodeSnapshot}-${ticket.sequenceNumber}",
                                    receiptText = text
                                )
                                // A failed print is reported with its message; a successful print
                                // shows nothing.
                                if (result.isFailure) {
                                    snackbar.showSnackbar(result.exceptionOrNull()?.message ?: "Impression indisponible")
                                }
                            }
                            .onFailure { snackbar.showSnackbar(it.message ?: "Bon indisponible") }
                    }
                },
                enabled = canPrint,
                content = ticketPrintLabel
            )
        }
    }
}
