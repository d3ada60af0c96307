/*
 * Fills a lazy row with one chip per value of a single dimension, each chip wired to the shared
 * selection map through a remembered click handler.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AssistChip
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lanvotro.lite.data.VariantDimensionEntity
import com.lanvotro.lite.data.VariantValueEntity

private class DimensionValuesRow(
    private val dimension: VariantDimensionEntity,
    private val valuesByDimension: MutableState<Map<String, List<VariantValueEntity>>>,
    private val selectedValues: SnapshotStateMap<String, String>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // A dimension with no entry in the map yields an empty list, so no chips are added.
        val values = valuesByDimension.value[dimension.id].orEmpty()

        // Value ids as keys keep each chip's remembered state tied to its value when the list
        // changes.
        lazyRow.items(
            count = values.size,
            key = { index -> values[index].id },
            contentType = { null },
        ) { index ->
            val value = values[index]
            // The same handler is reused across recompositions until the dimension or value
            // changes.
            val onClick = remember(dimension, value) {
                DimensionValueClick(selectedValues, dimension, value)
            }
            AssistChip(
                onClick = onClick,
                label = { DimensionValueLabel(value) },
            )
        }
    }
}
