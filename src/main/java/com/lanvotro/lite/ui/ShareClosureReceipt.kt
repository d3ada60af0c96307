/*
 * Shares a day closure's report text through Android sharing and records the share as a
 * SHARE_ANDROID document action for the operator. Failures while loading the report show a
 * snackbar.
 */
package com.lanvotro.lite.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.lanvotro.lite.data.ImmutableDayClosureEntity
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShareClosureReceipt(
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val closure: ImmutableDayClosureEntity,
    private val androidContext: Context,
    private val operatorCode: String,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Only an exception from loading the report reaches onFailure; its message, or a fixed
            // fallback when null, is shown.
            runCatching { repository.immutableDayClosureReportText(closure.id) }
                .onSuccess { text ->
                    shareReceiptViaAndroid(androidContext, "ORVEX · Clôture ${closure.businessDate} · ${closure.registerCode}", text)
                    // The share call's return value is not inspected, so the action is logged
                    // whenever that call returns.
                    repository.recordDayClosureDocumentAction(closure.id, "SHARE_ANDROID", operatorCode)
                }
                .onFailure { snackbar.showSnackbar(it.message ?: "Partage impossible") }
        }
    }
}
