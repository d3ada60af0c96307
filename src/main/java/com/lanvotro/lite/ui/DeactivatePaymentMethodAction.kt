/*
 * Deactivates one payment method on a coroutine in the given scope, then bumps a counter that
 * readers can watch to reload.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.PaymentMethodEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DeactivatePaymentMethodAction(
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val method: PaymentMethodEntity,
    private val refresh: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            repository.deactivatePaymentMethod(method.id)
            // Runs only after the deactivation call returns; if that call throws, the counter
            // stays unchanged.
            refresh.value++
        }
    }
}
