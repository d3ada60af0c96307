/*
 * Draws one lazy-list row as a full-width filter chip for a delivery method, labelled with a price
 * converted by LocalFx.fromUsdCents into the given currency code. Because it is a composable
 * (LazyItemScope, Int) function, it can serve as item content. A click stores the method's id in
 * the caller-owned selection state.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.lanvotro.lite.data.DeliveryMethodEntity
import com.lanvotro.lite.domain.LocalFx

internal class DeliveryMethodChipItem(
    private val items: List<DeliveryMethodEntity>,
    private val currency: String,
    private val selectedMethodId: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, i: Int) {
        val m = items[i]
        // Base price is stored in USD cents and shown in the editor's currency.
        val price = LocalFx.fromUsdCents(m.baseUsdCents, currency)
        // Selection compares ids only.
        val selected = selectedMethodId.value == m.id
        // The lambda is keyed on the state holder and the entity, so it is kept across
        // recompositions. Clicking a chip that is already selected writes the same id again and
        // does not deselect it.
        val onSelectMethod = remember(selectedMethodId, m) {
            { selectedMethodId.value = m.id }
        }
        FilterChip(
            selected = selected,
            onClick = onSelectMethod,
            label = { Text(deliveryEditorMethodChipLabel(m, price, currency)) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
