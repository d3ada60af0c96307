/*
 * Saves the typed value for one dimension in a background coroutine; on success it clears the
 * field and increments a refresh counter, on failure it shows the error in a snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.VariantDimensionEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DimensionValueSave(
    private val scope: CoroutineScope,
    private val valueText: MutableState<String>,
    private val repository: LocalSalesRepository,
    private val dimension: VariantDimensionEntity,
    private val refresh: MutableState<Int>,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // Read before launching so the save uses the text as it was at the tap.
        val newValue = valueText.value
        scope.launch {
            runCatching {
                repository.saveVariantValue(dimension.id, newValue)
            }.onSuccess {
                // Cleared only after a successful save, so a failed save keeps the text for
                // another try.
                valueText.value = ""
                refresh.value = refresh.value + 1
            }.onFailure { error ->
                snackbar.showSnackbar(error.message ?: "Erreur valeur")
            }
        }
    }
}
