/*
 * Shows a stored day closure and the controls for recording a later adjustment to it. ClosureList
 * puts the per-currency totals, any recorded adjustments and then the closure hash into one
 * height-capped lazy list, and CurrencyTotalLine formats each total row. CurrencyAndNotesSection
 * keeps no state of its own: it shows the currency chips and the note and reference fields, and
 * reports each edit through its callbacks. SubmitButton reads that same caller-held state, sends
 * it to the repository on a coroutine, and reports the outcome in a snackbar, closing the
 * adjustment dialog on success.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.ImmutableDayClosureSnapshot
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ClosureList(snapshot: ImmutableDayClosureSnapshot) {
    // The 520 dp cap bounds the list's height, so a snapshot with many totals or adjustments
    // scrolls inside the list instead of growing without limit.
    LazyColumn(Modifier.heightIn(max = 520.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items(snapshot.currencyTotals) { total ->
            CurrencyTotalLine(total)
        }
        // The header and adjustment rows appear only when adjustments exist, so a closure with
        // none shows just its totals followed by the hash.
        if (snapshot.adjustments.isNotEmpty()) {
            item {
                Text("Ajustements ultérieurs", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
            }
            // Each row shows the adjustment time, then the amount formatted for its own currency,
            // then the code and note. A note that is empty or only whitespace shows "sans note".
            items(snapshot.adjustments) { adjustment ->
                Text(
                    "${adjustment.adjustedAtUtc} · ${centsToMoney(adjustment.amountCents, adjustment.currency)} ${adjustment.currency} · ${adjustment.note.ifBlank { "sans note" }}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The hash item is added last, so it always follows the totals and any adjustments.
        item {
            Text("Hash complet : ${snapshot.closure.closureHash}", style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun CurrencyTotalLine(total: CurrencyTotal) {
    // Each of the three amounts is formatted with the row's own currency, so one line never mixes
    // currencies.
    Text(
        "${total.currency} · ventes ${centsToMoney(total.salesTotalCents, total.currency)} · déversements ${centsToMoney(total.sheetPourTotalCents, total.currency)} · brut ${centsToMoney(total.grossTotalCents, total.currency)}",
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun CurrencyAndNotesSection(
    selectedCurrency: String,
    onCurrencyChange: (String) -> Unit,
    noteText: String,
    onNoteChange: (String) -> Unit,
    referenceText: String,
    onReferenceChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("La clôture originale reste intacte. Cet ajustement devient un nouvel événement immuable et audité.", style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // Only these three codes can be chosen. A chip is selected when its code equals
            // selectedCurrency, and clicking it passes that code to onCurrencyChange.
            listOf("USD", "CDF", "EUR").forEach { currency ->
                FilterChip(
                    selected = selectedCurrency == currency,
                    onClick = { onCurrencyChange(currency) },
                    label = { Text(currency) },
                )
            }
        }
        OutlinedTextField(value = noteText, onValueChange = onNoteChange, label = { Text("Note obligatoire") }, singleLine = true)
        // This field is not single-line, unlike the note field. The caller trims only leading and
        // trailing whitespace, so inner line breaks still count toward the four-character minimum.
        OutlinedTextField(value = referenceText, onValueChange = onReferenceChange, label = { Text("Autorisation (4 caractères minimum)") })
    }
}

@Composable
private fun SubmitButton(
    selectedClosureId: MutableState<String?>,
    scope: CoroutineScope,
    noteText: MutableState<String>,
    amountText: MutableState<String>,
    repository: LocalSalesRepository,
    referenceText: MutableState<String>,
    operatorName: String,
    selectedCurrency: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    showAdjustmentDialog: MutableState<Boolean>,
) {
    // This flag is remembered inside this composable. It blocks repeated clicks and disables the
    // button until the repository call returns.
    val submitting = remember { mutableStateOf(false) }
    // The button stays disabled until the note has non-blank text and the trimmed reference has at
    // least 4 characters, and while a submission is running. This matches the labels on both fields.
    // The amount is not checked here; it goes to the repository as raw text.
    Button(
        onClick = {
            if (submitting.value) return@Button
            submitting.value = true
            val closureId = selectedClosureId.value!!
            scope.launch {
                // The finally block clears the flag even when submitAdjustment throws, so the
                // button does not stay disabled.
                val result = try {
                    // The closure id was read at click time, so changing the selection during the
                    // call does not change which closure is adjusted.
                    repository.submitAdjustment(closureId, amountText.value, noteText.value.trim(), selectedCurrency.value, referenceText.value.trim(), operatorName)
                } finally {
                    submitting.value = false
                }
                // On failure, the dialog stays open with its inputs kept for correction. The
                // exception message is shown, or the fallback text when the message is null.
                result.fold(
                    onSuccess = {
                        showAdjustmentDialog.value = false
                        snackbarHostState.showSnackbar("Ajustement enregistré")
                    },
                    onFailure = { snackbarHostState.showSnackbar(it.message ?: "Ajustement refusé") },
                )
            }
        },
        enabled = !submitting.value && noteText.value.isNotBlank() && referenceText.value.trim().length >= 4,
    ) {
        Text("Valider l'ajustement")
    }
}
