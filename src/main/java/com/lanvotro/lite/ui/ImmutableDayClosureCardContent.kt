/*
 * Renders the body of one closed business day's card in Jetpack Compose: a header with date,
 * register code, register name and operator, a CLOSED label, a shortened hash, a row of action
 * buttons and, only when adjustment is allowed, an "Ajuster" button. The class holds state holders
 * and services supplied by its caller and passes them on to DayClosureActionButtons and
 * DayClosureResetAdjustment. Any writes made there land in holders the caller owns. Callers invoke
 * an instance like a function from inside the card's column.
 */
package com.lanvotro.lite.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvotro.lite.data.ImmutableDayClosureEntity
import com.lanvotro.lite.data.ImmutableDayClosureSnapshot
import com.lanvotro.lite.data.LocalSalesRepository

import kotlinx.coroutines.CoroutineScope

/** Body of the card showing one closed business day. */
internal class ImmutableDayClosureCardContent(
    private val closure: ImmutableDayClosureEntity,
    private val canAdjust: Boolean,
    private val selectedClosureIdState: MutableState<String?>,
    private val adjustmentCurrencyState: MutableState<String>,
    private val adjustmentAmountState: MutableState<String>,
    private val adjustmentReasonState: MutableState<String>,
    private val showAdjustmentState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val operatorCode: String,
    private val androidContext: Context,
    private val closurePdfLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val closureSnapshotState: MutableState<ImmutableDayClosureSnapshot?>,
    private val closureHashValidState: MutableState<Boolean?>,
    private val snackbar: SnackbarHostState,
    private val closurePdfTextState: MutableState<String>,
    private val closurePdfIdState: MutableState<String>
) {
    /**
     * The opt-in is required because FlowRow below belongs to the experimental layout API.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // Stacks the header, hash, buttons and adjust button vertically, inset by 10dp and
        // separated by 5dp.
        Column(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // weight(1f) gives this text column all the width the label does not use, which
                // keeps CLOSED pinned to the right edge even with long names.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    // Joins the business date and register code with a middle dot on one bold
                    // line.
                    Text(text = "${closure.businessDate} · ${closure.registerCode}", fontWeight = FontWeight.Bold)
                    // A null fontWeight leaves the weight set by the labelSmall style.
                    Text(text = closure.registerNameSnapshot, style = MaterialTheme.typography.labelSmall, fontWeight = null)
                    Text(text = "Opérateur : " + closure.operatorNameSnapshot, style = MaterialTheme.typography.labelSmall, fontWeight = null)
                }
                // The label is fixed text, shown for every closure passed to this class.
                Text(text = "CLOSED", fontWeight = FontWeight.Black, color = MaterialTheme.colorScheme.primary)
            }
            // Shows at most the first 16 characters of the hash: a 64-character hash displays 16
            // characters followed by "…", and a shorter hash is shown whole, still followed by the
            // ellipsis.
            Text(text = "Hash ${closure.closureHash.take(16)}…", style = MaterialTheme.typography.labelSmall)
            FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // Applied to the FlowRow scope, so its buttons wrap onto new lines when the card
                // is narrow.
                DayClosureActionButtons(scope, repository, closure, selectedClosureIdState, operatorCode, androidContext, closurePdfLauncher, closureSnapshotState, closureHashValidState, snackbar, closurePdfTextState, closurePdfIdState)
            }
            // When canAdjust is false, no adjust button is composed at all.
            if (canAdjust) {
                // The keys are the holder objects themselves, so the click handler is rebuilt only
                // when a different holder or closure is passed in, not when the values inside the
                // holders change.
                val value = remember(selectedClosureIdState, closure, adjustmentCurrencyState, adjustmentAmountState, adjustmentReasonState, showAdjustmentState) {
                    DayClosureResetAdjustment(closure, selectedClosureIdState, adjustmentCurrencyState, adjustmentAmountState, adjustmentReasonState, showAdjustmentState)
                }
                // The remembered value must be a no-argument function, because it is passed
                // directly as the button's onClick.
                TextButton(onClick = value) {
                    Text("Ajuster")
                }
            }
        }
    }
}
