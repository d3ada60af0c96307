/*
 * Draws one payment method as a clickable card. The card is marked as selected when its id equals
 * the id in a shared MutableState. A click writes the method's id into that state. Every card
 * reads and writes the same state, so choosing one card unmarks the card chosen before. The
 * exception is a method of type "CREDIT" when canCredit is false: its click does nothing, and the
 * card shows a permission note instead. Items must be PaymentMethodEntity values, or the cast
 * throws.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanvotro.lite.data.PaymentMethodEntity

private class AdvancedCheckoutSheetPaymentMethodItem(val items: List<Any?>, val canCredit: Boolean, val selectedMethodIdState: MutableState<String?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val method = items[index] as PaymentMethodEntity
        // A null selection matches no id, so no card is marked.
        val selectedValue = readSelectedMethodId(selectedMethodIdState)
        val selected = selectedValue == method.id
        
        // The handler is rebuilt only when the method, the permission flag or the state object
        // changes between compositions.
        val onClick = remember(method, canCredit, selectedMethodIdState) {
            SelectPaymentMethodAction(method, canCredit, selectedMethodIdState)
        }
        // The content lambda is built again on each composition, so it carries the current
        // selected flag.
        ElevatedCard(
            onClick = onClick,
            content = PaymentMethodCardContent(method, canCredit, selected, selectedMethodIdState),
        )
    }
}

private fun readSelectedMethodId(state: MutableState<String?>): String? = state.value

/** A CREDIT method can be chosen only with the credit permission, as the sheet's chips allow. */
private class SelectPaymentMethodAction(
    private val method: PaymentMethodEntity,
    private val canCredit: Boolean,
    private val selectedMethodIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The type match is exact and case-sensitive. A blocked click returns early and leaves the
        // earlier selection as it was.
        if (method.methodType == "CREDIT" && !canCredit) return
        selectedMethodIdState.value = method.id
    }
}

/** Card body of one payment method: selection mark, name, and the credit permission note. */
private fun PaymentMethodCardContent(
    method: PaymentMethodEntity,
    canCredit: Boolean,
    selected: Boolean,
    selectedMethodIdState: MutableState<String?>,
): @Composable ColumnScope.() -> Unit = {
    Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // A filled dot in the primary colour marks the selected card, and a hollow dot in the
        // outline colour marks the others.
        Text(if (selected) "●" else "○", color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline)
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the name column the width left after the mark and the spacer.
        Column(Modifier.weight(1f)) {
            Text(method.name)
            // This is the same test as in SelectPaymentMethodAction, so the note appears exactly
            // on the cards whose clicks are ignored.
            if (method.methodType == "CREDIT" && !canCredit) {
                Text("Permission SALE_CREDIT requise.", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
