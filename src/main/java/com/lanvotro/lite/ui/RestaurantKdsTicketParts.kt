package com.lanvotro.lite.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.HardwareDeviceEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.RestaurantKitchenTicketEntity
import com.lanvotro.lite.data.RestaurantKitchenTicketLineEntity
import com.lanvotro.lite.data.RestaurantProductionPrintJob
import com.lanvotro.lite.print.HybridPrinterEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal val ticketQueuedLabel: @Composable RowScope.() -> Unit = { Text("Commencer") }
internal val ticketInProgressLabel: @Composable RowScope.() -> Unit = { Text("Prêt") }
internal val ticketReadyLabel: @Composable RowScope.() -> Unit = { Text("Livré") }
internal val ticketPrintLabel: @Composable RowScope.() -> Unit = { Text("Imprimer le bon") }

internal fun startTicket(scope: CoroutineScope, repository: LocalSalesRepository, ticket: RestaurantKitchenTicketEntity, operatorCode: String, snackbar: SnackbarHostState) =
    advanceTicket(scope, repository, ticket, "IN_PROGRESS", operatorCode, snackbar)

internal fun finishTicket(scope: CoroutineScope, repository: LocalSalesRepository, ticket: RestaurantKitchenTicketEntity, operatorCode: String, snackbar: SnackbarHostState) =
    advanceTicket(scope, repository, ticket, "READY", operatorCode, snackbar)

internal fun completeTicket(scope: CoroutineScope, repository: LocalSalesRepository, ticket: RestaurantKitchenTicketEntity, operatorCode: String, snackbar: SnackbarHostState) =
    advanceTicket(scope, repository, ticket, "DELIVERED", operatorCode, snackbar)

private fun advanceTicket(
    scope: CoroutineScope,
    repository: LocalSalesRepository,
    ticket: RestaurantKitchenTicketEntity,
    status: String,
    operatorCode: String,
    snackbar: SnackbarHostState,
) {
    scope.launch {
        runCatching { repository.advanceRestaurantKitchenTicket(ticket.id, status, operatorCode) }
            .onFailure { snackbar.showSnackbar(it.message ?: "Action échouée.") }
    }
}

/**
 * Prints a production ticket: on a direct printer (LAN, USB, Bluetooth) through the hybrid engine,
 * otherwise through Android's print service. Success carries the message shown and recorded.
 */
internal suspend fun printProductionTicket(
    context: Context,
    printer: HardwareDeviceEntity?,
    job: RestaurantProductionPrintJob,
): Result<String> {
    val result = if (printer == null || printer.transport == "SYSTEM") {
        printReceiptViaAndroid(context, job.documentCode, job.text, job.paperWidthMm, job.fontMode)
    } else {
        HybridPrinterEngine.printDirect(context, printer, job.text, job.paperWidthMm, fontMode = job.fontMode)
    }
    return result.map { "Bon ${job.documentCode} envoyé à ${printer?.name ?: "l'impression Android"}." }
}

/**
 * The kitchen ticket card wired to the repository directly: without a repository it shows no
 * usable action, and printing also needs an Android context.
 */
@Composable
internal fun RestaurantKdsTicketCard(
    lines: List<RestaurantKitchenTicketLineEntity>,
    ticket: RestaurantKitchenTicketEntity,
    historyMode: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    repository: LocalSalesRepository?,
    operatorCode: String,
    canAdvance: Boolean,
    androidContext: Context?,
    canPrint: Boolean,
    snackbar: SnackbarHostState,
) {
    KdsTicketCard(
        ticket = ticket,
        lines = lines,
        history = historyMode.value,
        canAdvance = canAdvance && repository != null,
        canPrintTicket = canPrint && repository != null && androidContext != null,
        onStatus = { status -> if (repository != null) advanceTicket(coroutineScope, repository, ticket, status, operatorCode, snackbar) },
        onPrint = {
            if (repository != null && androidContext != null) {
                coroutineScope.launch {
                    repository.prepareRestaurantKitchenTicket(ticket, lines, operatorCode)
                        .onSuccess { prepared ->
                            val message = printProductionTicket(androidContext, prepared.printer, prepared.job)
                                .getOrElse { it.message ?: "Impression cuisine impossible." }
                            repository.markRestaurantProductionPrintResult(prepared.job, message, operatorCode)
                            snackbar.showSnackbar(message)
                        }
                        .onFailure { snackbar.showSnackbar(it.message ?: "Impression cuisine impossible.") }
                }
            }
        },
    )
}
