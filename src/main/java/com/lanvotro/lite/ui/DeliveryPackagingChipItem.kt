/*
 * Draws one lazy-list row as a full-width filter chip for a packaging option, labelled with its
 * price converted by LocalFx.fromUsdCents into the given currency code. It is a composable
 * (LazyItemScope, Int) function, so it fits as item content. A click stores the option's id in the
 * caller-owned selection state.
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
import com.lanvotro.lite.data.DeliveryPackagingEntity
import com.lanvotro.lite.domain.LocalFx

internal class DeliveryPackagingChipItem(
    private val items: List<DeliveryPackagingEntity>,
    private val currency: String,
    private val selectedPackagingId: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i]
        // Base price is stored in USD cents and shown in the editor's currency.
        val price = LocalFx.fromUsdCents(p.baseUsdCents, currency)
        // Selection compares ids only.
        val selected = selectedPackagingId.value == p.id
        // The lambda is remembered per state holder and entity. A repeat click sets the same id
        // again and never clears the selection.
        val onSelectPkg = remember(selectedPackagingId, p) {
            { selectedPackagingId.value = p.id }
        }
        FilterChip(
            selected = selected,
            onClick = onSelectPkg,
            label = { Text(deliveryEditorPackagingChipLabel(p, price, currency)) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
