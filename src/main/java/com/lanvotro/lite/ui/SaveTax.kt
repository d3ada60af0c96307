/*
 * Saves the tax form, passing the edited row's id or null when nothing is being edited. On success
 * it clears the form and bumps refresh.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.TaxDefinitionEntity

internal suspend fun saveTaxAndReset(
    repository: LocalSalesRepository,
    editing: MutableState<TaxDefinitionEntity?>,
    name: MutableState<String>,
    rate: MutableState<String>,
    priceMode: MutableState<String>,
    refresh: MutableState<Int>,
) {
    // A comma becomes a point, so "12,5" gives 12.5. Empty or unparsable text gives 0.0.
    repository.saveTax(
        editing.value?.id,
        name.value,
        rate.value.replace(",", ".").toDoubleOrNull() ?: 0.0,
        priceMode.value,
    )
    // These resets are reached only if saveTax returns without throwing. priceMode keeps its
    // value.
    editing.value = null
    name.value = ""
    rate.value = ""
    refresh.value += 1
}
