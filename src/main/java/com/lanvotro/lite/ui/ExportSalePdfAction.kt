/*
 * Exports one sale's receipt as a PDF: on invoke it loads the receipt text in the given scope,
 * stores the text and sale id in shared Compose state, then starts the launcher with a suggested
 * .pdf file name, or shows any load error in the snackbar.
 */
package com.lanvotro.lite.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.SaleEntity
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ExportSalePdfAction(
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val sale: SaleEntity,
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
    private val pdfExportText: MutableState<String>,
    private val pdfExportSaleId: MutableState<String>,
    private val snackbar: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching { repository.saleReceiptText(sale.id) }
                .onSuccess { text ->
                    pdfExportText.value = text
                    pdfExportSaleId.value = sale.id
                    // The name uses the first 8 id characters, uppercased with Locale.ROOT so the
                    // device locale cannot change the letters; id "ab12cd34-…" gives
                    // WOLO_Ticket_AB12CD34.pdf.
                    launcher.launch("WOLO_Ticket_${sale.id.take(8).uppercase(Locale.ROOT)}.pdf")
                }
                .onFailure { snackbar.showSnackbar(it.message ?: "Export PDF impossible") }
        }
    }
}
