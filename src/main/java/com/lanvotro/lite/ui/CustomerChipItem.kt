/*
 * Draws one lazy-list row as a full-width filter chip for a saved customer, shown as selected when
 * its id equals the shared selected id. The class is itself a composable (LazyItemScope, Int)
 * function, so it can be passed where item content is expected. The caller owns the four state
 * holders, and a click writes all of them.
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
import com.lanvotro.lite.data.LocalCustomerEntity

internal class CustomerChipItem(
    private val items: List<LocalCustomerEntity>,
    private val selectedCustomerId: MutableState<String?>,
    private val customerName: MutableState<String?>,
    private val customerPhone: MutableState<String?>,
    private val customerEmail: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or the lookup throws.
        val c = items[i]
        // Selection compares ids only, so entries that share an id all appear selected.
        val selectedCustomer = selectedCustomerId.value == c.id
        // Picking a saved customer fills in the contact fields from it.
        val onSelectCustomer = remember(selectedCustomerId, c) {
            {
                selectedCustomerId.value = c.id
                customerName.value = c.name
                customerPhone.value = c.phone
                customerEmail.value = c.email
            }
        }
        FilterChip(
            selected = selectedCustomer,
            onClick = onSelectCustomer,
            label = { Text(deliveryEditorCustomerChipLabel(c)) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
