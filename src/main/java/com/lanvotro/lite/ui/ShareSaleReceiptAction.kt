/*
 * Shares one sale's receipt through Android: on invoke it loads the receipt text in the given
 * scope, passes it to shareReceiptViaAndroid with a ticket title, then logs the share under the
 * operator code, or shows any load error in the snackbar.
 */
package com.lanvotro.lite.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.SaleEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ShareSaleReceiptAction(
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val sale: SaleEntity,
    private val context: Context,
    private val operatorCode: String,
    private val snackbar: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching { repository.saleReceiptText(sale.id) }
                .onSuccess { text ->
                    shareReceiptViaAndroid(context, "WOLO · Ticket ${sale.id.take(8)}", text)
                    // This runs only after the text loaded and the share call returned, so a
                    // failed load records no SHARE_ANDROID entry.
                    repository.recordSaleDocumentAction(sale.id, "SHARE_ANDROID", operatorCode)
                }
                .onFailure { snackbar.showSnackbar(it.message ?: "Partage impossible") }
        }
    }
}
