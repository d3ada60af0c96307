package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanvotro.lite.data.PaymentMethodEntity

private class AdvancedCheckoutSheetPaymentMethodItem(val items: List<Any?>, val canCredit: Boolean, val selectedMethodIdState: MutableState<String?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a PaymentMethodEntity, or the cast throws.
        val method = items[index] as PaymentMethodEntity
        val selectedValue = readSelectedMethodId(selectedMethodIdState)
        val selected = selectedValue == method.id
        
        // Rebuilt whenever the method, canCredit or the state holder changes, so the click never
        // acts on stale values.
        val onClick = remember(method, canCredit, selectedMethodIdState) {
            SelectPaymentMethodAction(method, canCredit, selectedMethodIdState)
        }
        ElevatedCard(
            onClick = onClick,
            content = PaymentMethodCardContent(method, canCredit, selected, selectedMethodIdState),
        )
    }
}
