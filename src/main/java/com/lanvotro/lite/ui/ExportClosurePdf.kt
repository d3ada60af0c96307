/*
 * Loads the stored report text of one day closure in a coroutine and hands it off for PDF export
 * through an activity-result launcher. The text and closure id are written into shared mutable
 * state before the launcher starts, so both are already set when its result comes back.
 */
package com.lanvotro.lite.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.ImmutableDayClosureEntity
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ExportClosurePdf(
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val closure: ImmutableDayClosureEntity,
    private val closurePdfLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val closurePdfText: MutableState<String>,
    private val closurePdfId: MutableState<String>,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Any exception from the report lookup becomes a failure result instead of escaping
            // the coroutine. The snackbar then shows the exception's message, or a fixed fallback
            // text when the message is null.
            runCatching { repository.immutableDayClosureReportText(closure.id) }
                .onSuccess { text ->
                    closurePdfText.value = text
                    closurePdfId.value = closure.id
                    // The launcher's input is only the suggested file name, built from business
                    // date and register code; for example, register R1 gives a name ending in
                    // "_R1.pdf".
                    closurePdfLauncher.launch("ORVEX_Cloture_${closure.businessDate}_${closure.registerCode}.pdf")
                }
                .onFailure { snackbar.showSnackbar(it.message ?: "Export PDF impossible") }
        }
    }
}
