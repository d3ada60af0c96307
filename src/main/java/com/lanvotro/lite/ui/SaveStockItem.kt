/*
 * Saves the entered form values as a stock-tracked product through the repository, then either
 * resets the form and calls onSaved or shows the error in a snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.domain.SalesProfile

internal suspend fun saveStockItem(
    repository: LocalSalesRepository,
    profile: SalesProfile,
    sku: MutableState<String>,
    designation: MutableState<String>,
    price: MutableState<String>,
    currency: MutableState<String>,
    barcode: MutableState<String>,
    onSaved: () -> Unit,
    snackbar: SnackbarHostState,
    // Converts the entered price and currency into base USD cents.
    baseUsdCents: (MutableState<String>, MutableState<String>) -> Long,
) {
    runCatching {
        // A blank or whitespace-only SKU is passed as a null id, and the price fields are
        // converted to cents before the call.
        repository.saveCatalogItem(
            id = sku.value.trim().ifBlank { null },
            profile = profile,
            designation = designation.value,
            baseUsdCents = baseUsdCents(price, currency),
            itemType = "PRODUCT",
            barcode = barcode.value,
            categoryId = null,
            taxId = null,
            stockTracked = true,
            minimumStockQuantity = 0,
        )
    }.onSuccess {
        // Fields are reset only after a successful save, so a failed save keeps the user's input;
        // currency is left as chosen for the next item.
        sku.value = ""
        designation.value = ""
        barcode.value = ""
        price.value = ""
        onSaved()
        // showSnackbar suspends until the snackbar is dismissed, so this function returns only
        // after that.
        snackbar.showSnackbar("Article créé")
    }.onFailure {
        snackbar.showSnackbar(it.message ?: "Création impossible")
    }
}
