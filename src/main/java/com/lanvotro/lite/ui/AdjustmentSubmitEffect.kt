/*
 * Submits an audited adjustment for one day closure from the current form values, passing the
 * operator code as both code and name snapshot. On success it hides the adjustment form,
 * increments the refresh counter and shows a confirmation snackbar. On failure it shows the
 * exception message, or a fallback text.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.LocalSalesRepository

internal data class AdjustmentSubmitEffect(
    private val repository: LocalSalesRepository,
    private val closureId: String,
    private val operatorCode: String,
    private val adjustmentAmount: MutableState<String>,
    private val adjustmentCurrency: MutableState<String>,
    private val adjustmentReason: MutableState<String>,
    private val snackbar: SnackbarHostState,
    private val showAdjustment: MutableState<Boolean>,
    private val refresh: MutableState<Int>
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Parsing errors and repository errors both end in onFailure, so neither is thrown out of
        // the effect, and the form stays open.
        runCatching {
            repository.addImmutableDayClosureAdjustment(
                closureId = closureId,
                currency = adjustmentCurrency.value,
                amountMinor = parseClosureAmountMinor(adjustmentAmount.value, adjustmentCurrency.value),
                reason = adjustmentReason.value,
                operatorCode = operatorCode,
                operatorNameSnapshot = operatorCode
            )
        }.onSuccess {
            showAdjustment.value = false
            refresh.value += 1
            snackbar.showSnackbar("Ajustement audité enregistré")
        }.onFailure { e ->
            snackbar.showSnackbar(e.message ?: "Ajustement impossible")
        }
    }
}
