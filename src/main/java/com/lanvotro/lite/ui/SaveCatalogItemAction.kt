/*
 * Saves a catalog item from the editor's fields with its price converted to USD cents, then stores
 * its image URI. If either step fails, a snackbar shows the error and the editor stays open.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.domain.LocalFx
import com.lanvotro.lite.domain.SalesProfile

internal class SaveCatalogItemAction(
    private val repository: LocalSalesRepository,
    private val id: String,
    private val profile: SalesProfile,
    private val designation: String,
    private val amountMinor: Long,
    private val priceCurrency: String,
    private val type: String,
    private val barcode: String,
    private val categoryId: String,
    private val taxId: String,
    private val stockTracked: Boolean,
    private val minimumStockQuantity: Int,
    private val imageUri: String,
    private val snackbar: SnackbarHostState,
    private val editorOpen: MutableState<Boolean>,
    private val refresh: MutableState<Int>,
) {
    suspend operator fun invoke() {
        runCatching {
            // amountMinor is in priceCurrency, and only the converted cents reach the repository,
            // so the entered currency is not passed on.
            val amountCents = LocalFx.toUsdCents(amountMinor, priceCurrency)
            val savedItemId = repository.saveCatalogItem(
                id,
                profile,
                designation,
                amountCents,
                type,
                barcode,
                categoryId,
                taxId,
                stockTracked,
                minimumStockQuantity,
            )
            // The image URI is stored under the id the repository returns, not the passed-in id.
            // If this call fails, this action does not undo the item saved above.
            repository.saveCatalogItemImageUri(savedItemId, imageUri)
            savedItemId
        }.onSuccess {
            // The editor closes and refresh is bumped before the snackbar, because showSnackbar
            // suspends until the message is dismissed or times out.
            editorOpen.value = false
            refresh.value += 1
            snackbar.showSnackbar("Article/service enregistré")
        }.onFailure {
            snackbar.showSnackbar(it.message ?: "Erreur")
        }
    }
}
