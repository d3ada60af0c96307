/*
 * Draws one checkout line: a checkbox, a label and an offer marker when the line is free. The item
 * at the given index is taken as a product id. The row counts as offered when that id is in the
 * shared complimentary snapshot list. The checkbox handler adds the id to that list or removes it.
 * Because the row reads the list and the labels state while composing, those changes cause it to
 * recompose. The checkbox is disabled when canComplimentary is false.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

private class AdvancedCheckoutSheetItemRow(val items: List<Any?>, val complimentary: SnapshotStateList<String>, val canComplimentary: Boolean, val itemLabelsState: MutableState<Map<String, String>>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The cast throws for any item that is not a String, including null.
        val productId = item as String
        // Read during composition, so a later add or remove on this snapshot list recomposes the
        // row.
        val isComplimentary = complimentary.contains(productId)
        
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keyed on productId, so recompositions of the same line reuse one handler, and a new
            // one is built only when the index maps to another id.
            val onCheckedChange = remember(productId) {
                ToggleComplimentaryItem(complimentary, productId)
            }
            Checkbox(checked = isComplimentary, onCheckedChange = onCheckedChange, enabled = canComplimentary)
            val itemLabels = readItemLabels(itemLabelsState)
            // When no label is known the raw id is shown: with id "p42" and an empty map, the text
            // is "p42".
            val label = itemLabels[productId] ?: productId
            Text(
                text = label,
                modifier = Modifier.weight(1f),
            )
            // Follows the same list check as the checkbox, so the marker and the ticked box always
            // appear together.
            if (isComplimentary) {
                Text(text = "1 offert", color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/** Checkbox handler: offers the item or takes the offer back, as the sheet's gift chips do. */
private class ToggleComplimentaryItem(
    private val complimentary: SnapshotStateList<String>,
    private val productId: String,
) : (Boolean) -> Unit {
    /**
     * Checking adds the id only if it is absent, so ticking twice still leaves one entry.
     * Unchecking removes the first matching entry.
     */
    override fun invoke(checked: Boolean) {
        if (checked) {
            if (!complimentary.contains(productId)) complimentary.add(productId)
        } else {
            complimentary.remove(productId)
        }
    }
}

private fun readItemLabels(state: MutableState<Map<String, String>>): Map<String, String> = state.value
