/*
 * Click handler that deactivates one category row without blocking the caller. invoke starts
 * deactivateCategory on the supplied scope and returns at once, so the repository call, the form
 * reset and the refresh bump all run later in that coroutine.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.CatalogCategoryEntity
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CategoryDeactivateAction(
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val row: CatalogCategoryEntity,
    private val editing: MutableState<CatalogCategoryEntity?>,
    private val name: MutableState<String>,
    private val refresh: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Each click starts a separate coroutine, so repeated clicks call deactivation again for
        // the same id.
        scope.launch { deactivateCategory(repository, row, editing, name, refresh) }
    }
}
