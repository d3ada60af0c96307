/*
 * Reprints a day closure's report through Android printing. The report text is loaded in a
 * coroutine and passed to printReceiptViaAndroid under a job name built from business date and
 * register code. The reprint is logged as a REPRINT_ANDROID action for the operator only when
 * printing succeeds.
 */
package com.lanvotro.lite.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.lanvotro.lite.data.ImmutableDayClosureEntity
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReprintClosureReceipt(
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val closure: ImmutableDayClosureEntity,
    private val androidContext: Context,
    private val operatorCode: String,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // There are two failure paths. A report-loading exception shows its message or a fixed
            // fallback. A print failure, returned as a Result, shows an unavailability message and
            // skips the log entry.
            runCatching { repository.immutableDayClosureReportText(closure.id) }
                .onSuccess { text ->
                    printReceiptViaAndroid(androidContext, "ORVEX-CLOTURE-${closure.businessDate}-${closure.registerCode}", text)
                        .onFailure { snackbar.showSnackbar("Impression indisponible : ${it.message ?: "service Android"}") }
                        .onSuccess { repository.recordDayClosureDocumentAction(closure.id, "REPRINT_ANDROID", operatorCode) }
                }
                .onFailure { snackbar.showSnackbar(it.message ?: "Réimpression impossible") }
        }
    }
}
