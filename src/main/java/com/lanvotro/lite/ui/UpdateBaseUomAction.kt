/*
 * Sets a parent catalog item's base stock unit to the given code and reports the outcome in a
 * snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.CatalogItemEntity
import com.lanvotro.lite.data.LocalSalesRepository

internal class UpdateBaseUomAction(
    private val repository: LocalSalesRepository,
    private val selectedParent: CatalogItemEntity,
    private val code: String,
    private val snackbar: SnackbarHostState,
    private val refresh: MutableState<Int>
) {
    suspend operator fun invoke() {
        // The refresh counter is bumped only on success. A failure shows the exception message, or
        // a fixed fallback when it has none.
        runCatching { repository.updateCatalogBaseUom(selectedParent.id, code) }
            .onSuccess { refresh.value++; snackbar.showSnackbar("Unité de stock mise à jour") }
            .onFailure { snackbar.showSnackbar(it.message ?: "Modification impossible") }
    }
}
