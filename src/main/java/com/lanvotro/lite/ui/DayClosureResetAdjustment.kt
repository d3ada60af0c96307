/*
 * This click handler selects this closure and opens the adjustment form with fresh inputs. The
 * currency is preset to USD, and the amount and reason are cleared.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.ImmutableDayClosureEntity

internal class DayClosureResetAdjustment(
    private val closure: ImmutableDayClosureEntity,
    private val selectedClosureId: MutableState<String?>,
    private val adjustmentCurrency: MutableState<String>,
    private val adjustmentAmount: MutableState<String>,
    private val adjustmentReason: MutableState<String>,
    private val showAdjustment: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        selectedClosureId.value = closure.id
        adjustmentCurrency.value = "USD"
        // The amount is held as text, so it is cleared with an empty string rather than zero.
        adjustmentAmount.value = ""
        adjustmentReason.value = ""
        showAdjustment.value = true
    }
}
