/*
 * Text-change callback for one dimension's input, writing into Compose state shared across
 * dimensions.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.VariantDimensionEntity

private class DimensionValueChange(
    private val dimension: VariantDimensionEntity,
    private val selectedDimensionId: MutableState<String>,
    private val valueText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Records which dimension the text belongs to before storing the text itself.
        selectedDimensionId.value = dimension.id
        valueText.value = value
    }
}
