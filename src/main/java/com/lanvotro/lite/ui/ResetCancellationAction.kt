/*
 * Makes the given sale the pending cancellation target and clears any earlier reason text, both
 * through shared Compose state.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.SaleEntity

class ResetCancellationAction(
    private val sale: SaleEntity,
    private val cancellationTarget: MutableState<SaleEntity?>,
    private val cancellationReason: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        cancellationTarget.value = sale
        cancellationReason.value = ""
    }
}
