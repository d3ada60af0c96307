/*
 * For each lazy-list index, reads the dimension's value strings and its current selection from
 * shared state, then draws VariantValuePicker with a selection callback.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lanvotro.lite.data.VariantDimensionEntity

class ValuePickerItem(
    private val items: List<VariantDimensionEntity>,
    private val selectedValues: SnapshotStateMap<String, String>,
    private val valuesByDimension: MutableState<Map<String, List<String>>>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val dimension = items[index]
        // A dimension id with no map entry gives an empty list here and an empty selection below,
        // so the picker still draws.
        val values = valuesByDimension.value[dimension.id].orEmpty()
        val selectedValue = selectedValues[dimension.id].orEmpty()
        // The callback is keyed on the dimension, so it is rebuilt only when the dimension at this
        // position changes.
        val onSelected = remember(dimension) {
            VariantSelectionCallback(
                selectedValues = selectedValues,
                dimension = dimension
            )
        }

        VariantValuePicker(
            dimension = dimension,
            values = values,
            selectedValue = selectedValue,
            onSelected = onSelected
        )
    }
}
