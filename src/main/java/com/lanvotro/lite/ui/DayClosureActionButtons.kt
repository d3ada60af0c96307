/*
 * Shows four outlined buttons for one day closure: Details, Reprint, PDF and Share. Each click
 * handler is an action object built inside remember, so the same instance is reused across
 * recompositions until one of its listed keys changes. The state holders, launcher and snackbar
 * are not read here; they are only handed on to those actions.
 */
package com.lanvotro.lite.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lanvotro.lite.data.ImmutableDayClosureEntity
import com.lanvotro.lite.data.ImmutableDayClosureSnapshot
import com.lanvotro.lite.data.LocalSalesRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Used as a FlowRow's content, so the four buttons wrap across lines in the order Details,
 * Reprint, PDF and Share.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.DayClosureActionButtons(
    scope: CoroutineScope,
    repository: LocalSalesRepository,
    closure: ImmutableDayClosureEntity,
    selectedClosureId: MutableState<String?>,
    operatorCode: String,
    androidContext: Context,
    closurePdfLauncher: ManagedActivityResultLauncher<String, Uri?>,
    closureSnapshot: MutableState<ImmutableDayClosureSnapshot?>,
    closureHashValid: MutableState<Boolean?>,
    snackbar: SnackbarHostState,
    closurePdfText: MutableState<String>,
    closurePdfId: MutableState<String>,
) {
    // Action buttons
    OutlinedButton(
        onClick = remember(scope, repository, closure, selectedClosureId, operatorCode) {
            // The keys are the scope, repository, closure, selection state and operator code. The
            // snapshot and hash-validity holders are not keys, so the cached action keeps the
            // holders it was first built with for that key set.
            ClosurePreviewAction(scope, repository, closure, operatorCode, closureSnapshot, closureHashValid, selectedClosureId)
        },
        content = detailsButtonLabel,
    )
    // Reprint and Share take the same inputs and the same remember keys. They differ only in the
    // action class they build.
    OutlinedButton(
        onClick = remember(scope, repository, closure, androidContext, operatorCode) {
            ReprintClosureReceipt(scope, repository, closure, androidContext, operatorCode, snackbar)
        },
        content = reprintButtonLabel,
    )
    OutlinedButton(
        onClick = remember(scope, repository, closure, closurePdfLauncher) {
            // This is the only action without the operator code or Android context. The launcher's
            // input is a String and its result is a nullable Uri.
            ExportClosurePdf(scope, repository, closure, closurePdfLauncher, closurePdfText, closurePdfId, snackbar)
        },
        content = pdfButtonLabel,
    )
    OutlinedButton(
        onClick = remember(scope, repository, closure, androidContext, operatorCode) {
            ShareClosureReceipt(scope, repository, closure, androidContext, operatorCode, snackbar)
        },
        content = shareButtonLabel,
    )
}
