/*
 * Creates a variant SKU under a parent catalog item from Compose form state. On success it clears
 * that state and signals a refresh; on failure it shows the error in a snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lanvotro.lite.data.CatalogItemEntity
import com.lanvotro.lite.data.LocalSalesRepository

internal class CreateVariantSkuAction(
    private val repository: LocalSalesRepository,
    private val selectedParent: CatalogItemEntity,
    private val selectedValues: SnapshotStateMap<String, String>,
    private val cents: Long?,
    private val variantSku: MutableState<String>,
    private val variantDesignation: MutableState<String>,
    private val variantBarcode: MutableState<String>,
    private val snackbar: SnackbarHostState,
    private val variantPrice: MutableState<String>,
    private val refresh: MutableState<Int>
) {
    suspend operator fun invoke() {
        // Only the selected map's values are sent, as a list in the map's iteration order. The
        // price goes as the separate cents value, and any exception thrown by the repository call
        // is routed to onFailure.
        runCatching { repository.createVariantSku(selectedParent.id, variantSku.value, variantDesignation.value, selectedValues.values.toList(), cents, variantBarcode.value) }
            .onSuccess {
                variantSku.value = ""
                variantDesignation.value = ""
                variantPrice.value = ""
                variantBarcode.value = ""
                selectedValues.clear()
                // Incrementing this counter changes observed state, so readers of refresh can
                // reload.
                refresh.value++
                snackbar.showSnackbar("SKU variante créé")
            }
            .onFailure { snackbar.showSnackbar(it.message ?: "Création impossible") }
    }
}
