/*
 * Deactivates one catalog item, then closes the editor, bumps the refresh counter so observers
 * reload, and confirms in a snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository

internal class DeactivateCatalogItemAction(
    private val repository: LocalSalesRepository,
    private val itemId: String,
    private val snackbar: SnackbarHostState,
    private val editorOpen: MutableState<Boolean>,
    private val refresh: MutableState<Int>,
) {
    suspend operator fun invoke() {
        // Nothing catches here: if this throws, the editor stays open, refresh is not bumped, and
        // the exception reaches the caller.
        repository.deactivateCatalogItem(itemId)
        editorOpen.value = false
        refresh.value += 1
        snackbar.showSnackbar("Article désactivé")
    }
}
