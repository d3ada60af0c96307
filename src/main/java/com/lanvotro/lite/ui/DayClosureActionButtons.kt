package com.lanvotro.lite.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lanvotro.lite.data.ImmutableDayClosureEntity
import com.lanvotro.lite.data.ImmutableDayClosureSnapshot
import com.lanvotro.lite.data.LocalSalesRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Used as a FlowRow's content, so the four buttons wrap across lines in the order Verify, Share,
 * PDF and Notary.
 */
private class DayClosureActionButtons(
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val closure: ImmutableDayClosureEntity,
    private val selectedClosureId: MutableState<String>,
    private val operatorCode: String,
    private val androidContext: Context,
    private val closurePdfLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val closureSnapshot: MutableState<ImmutableDayClosureSnapshot?>,
    private val closureHashValid: MutableState<Boolean?>,
    private val snackbar: SnackbarHostState,
    private val closurePdfText: MutableState<String?>,
    private val closurePdfId: MutableState<String?>,
) : @Composable FlowRowScope.() -> Unit {
    @Composable
    override fun invoke(flowRow: FlowRowScope) {
        // Action buttons
        OutlinedButton(
            onClick = remember(scope, repository, closure, selectedClosureId, operatorCode) {
                // remember rebuilds the action only when one of its listed keys changes; otherwise
                // the same instance stays the onClick across recompositions.
                DayClosureVerifyAction(scope, repository, closure, operatorCode, closureSnapshot, closureHashValid, selectedClosureId)
            },
        ) {
            Text("Verify")
        }
        OutlinedButton(
            onClick = remember(scope, repository, closure, androidContext, operatorCode) {
                DayClosureShareAction(scope, repository, closure, androidContext, operatorCode, snackbar)
            },
        ) {
            Text("Share")
        }
        OutlinedButton(
            onClick = remember(scope, repository, closure, closurePdfLauncher) {
                // Besides the launcher, this action gets the closurePdfText and closurePdfId
                // holders and the snackbar, which it can update.
                DayClosurePdfAction(scope, repository, closure, closurePdfLauncher, closurePdfText, closurePdfId, snackbar)
            },
        ) {
            Text("PDF")
        }
        OutlinedButton(
            onClick = remember(scope, repository, closure, androidContext, operatorCode) {
                // Each tap loads the closure ledger before the notary start is attempted.
                DayClosureLaunchAction(scope, repository, closure, androidContext, operatorCode, snackbar)
            },
        ) {
            Text("Notary")
        }
    }
}
