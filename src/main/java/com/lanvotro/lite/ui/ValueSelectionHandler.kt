/*
 * Records the chosen value id for each dimension in a shared snapshot map keyed by dimension id,
 * so each dimension holds at most one selected value.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.lanvotro.lite.data.VariantDimensionEntity

class ValueSelectionHandler(
    private val selectedValues: SnapshotStateMap<String, String>,
    private val dimension: VariantDimensionEntity,
) : (String) -> Unit {
    // A blank id clears the selection for the dimension
    override fun invoke(valueId: String) {
        if (valueId.isBlank()) selectedValues.remove(dimension.id) else selectedValues[dimension.id] = valueId
    }
}
