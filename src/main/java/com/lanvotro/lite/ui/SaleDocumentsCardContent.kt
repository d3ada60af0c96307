/*
 * Renders one sale's card: a header with a short ticket number, profile, mode, payment method,
 * optional client name and total, then an optional discount line, a cancelled chip and the action
 * buttons. The card keeps no state of its own. What it reads or changes (preview, PDF export,
 * cancellation target and reason, cancelled ids) lives in MutableState holders passed in by the
 * caller, which also supplies the scope, repository and launcher. Each button builds its action
 * from those values and invokes it at once inside the click handler.
 */
package com.lanvotro.lite.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.SaleEntity
import com.lanvotro.lite.domain.LocalFx
import kotlinx.coroutines.CoroutineScope

/**
 * The ColumnScope receiver means this can only be called from inside a Column's content.
 */
@Composable
internal fun ColumnScope.SaleDocumentsCardContent(
    sale: SaleEntity,
    scope: CoroutineScope,
    repository: LocalSalesRepository,
    pdfExportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    operatorCode: String,
    canCancelValidatedSale: Boolean,
    cancelledSaleIds: MutableState<Set<String>>,
    previewSaleId: MutableState<String>,
    previewText: MutableState<String>,
    snackbar: SnackbarHostState,
    pdfExportText: MutableState<String>,
    pdfExportSaleId: MutableState<String>,
    cancellationTarget: MutableState<SaleEntity?>,
    cancellationReason: MutableState<String>,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
            // The ticket label takes the first eight characters of the id, uppercased, so id
            // "a1b2c3d4-9f..." shows "Ticket A1B2C3D4". The client line appears only for a
            // non-blank name.
            Row(modifier = Modifier.fillMaxWidth()) { Column(Modifier.weight(1f)) { Text("Ticket ${sale.id.take(8).uppercase()}", fontWeight = FontWeight.Bold); Text("${sale.profileCode} · ${sale.checkoutMode} · ${sale.paymentMethodCode}", style = MaterialTheme.typography.labelSmall); if (sale.customerNameSnapshot.isNotBlank()) Text("Client : ${sale.customerNameSnapshot}", style = MaterialTheme.typography.labelSmall) }; Text(LocalFx.format(sale.totalMinor, sale.currency), fontWeight = FontWeight.Black) }
            // Only a discount above zero is shown. Zero or negative values hide the line.
            if (sale.discountTotalMinor > 0L) Text("Remise : ${LocalFx.format(sale.discountTotalMinor, sale.currency)}", style = MaterialTheme.typography.labelSmall)
            // Cancelled status comes from the caller's id set, not from the sale. The chip's click
            // does nothing.
            if (sale.id in cancelledSaleIds.value) AssistChip(onClick = {}, label = { Text("Annulé") })
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // A fresh action object is created on every click and called immediately with the
                // current state holders.
                OutlinedButton(onClick = { PreviewSaleLauncher(scope, repository, sale, operatorCode, previewSaleId, previewText, snackbar)() }, modifier = Modifier.weight(1f)) { Text("Aperçu") }
                OutlinedButton(onClick = { ShareSaleReceiptAction(scope, repository, sale, context, operatorCode, snackbar)() }, modifier = Modifier.weight(1f)) { Text("Partager") }
            }
            OutlinedButton(onClick = { ExportSalePdfAction(scope, repository, sale, pdfExportLauncher, pdfExportText, pdfExportSaleId, snackbar)() }, modifier = Modifier.fillMaxWidth()) { Text("Export PDF") }
            Button(onClick = { ReprintSaleLauncher(scope, repository, sale, context, operatorCode, snackbar)() }, modifier = Modifier.fillMaxWidth()) { Text("Imprimer / partager") }
            // The button is hidden once the id is in cancelledSaleIds or when the flag is false.
            // It only passes the sale and the two cancellation holders on.
            if (canCancelValidatedSale && sale.id !in cancelledSaleIds.value) OutlinedButton(onClick = { ResetCancellationAction(sale, cancellationTarget, cancellationReason)() }, modifier = Modifier.fillMaxWidth()) { Text("Demander annulation") }
        }
}
