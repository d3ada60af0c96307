/*
 * Reprints a sale's receipt on the given scope. It loads the receipt text, then hands it to
 * printReceiptHybrid with the context, the repository, the sale's profile and a label. A
 * REPRINT_ANDROID action is recorded only when printing succeeds. A print failure or a failed text
 * load shows a snackbar message instead.
 */
package com.lanvotro.lite.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.SaleEntity
import com.lanvotro.lite.domain.SalesProfile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReprintSaleLauncher(
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val entity: SaleEntity,
    private val context: Context,
    private val operatorCode: String,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // An unknown profileCode makes valueOf throw, which is caught and passed on as a null
            // profile. The label is WOLO- plus at most the first eight characters of the id, so
            // abcdef123456 gives WOLO-abcdef12.
            runCatching { repository.saleReceiptText(entity.id) }
                .onSuccess { text ->
                    val printResult = printReceiptHybrid(
                        context,
                        repository,
                        runCatching { SalesProfile.valueOf(entity.profileCode) }.getOrNull(),
                        "WOLO-${entity.id.take(8)}",
                        text,
                    )
                    if (printResult.isSuccess) {
                        repository.recordSaleDocumentAction(entity.id, "REPRINT_ANDROID", operatorCode)
                    } else {
                        snackbar.showSnackbar("Impression indisponible : ${printResult.exceptionOrNull()?.message ?: "service Android"}")
                    }
                }.onFailure { error ->
                    snackbar.showSnackbar(error.message ?: "Impression impossible")
                }
        }
    }
}
