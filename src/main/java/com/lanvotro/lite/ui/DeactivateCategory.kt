/*
 * Deactivates a category in the repository and clears the edit form only if that category was
 * being edited. It then bumps the refresh counter.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.CatalogCategoryEntity
import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun deactivateCategory(
    repository: LocalSalesRepository,
    row: CatalogCategoryEntity,
    editing: MutableState<CatalogCategoryEntity?>,
    name: MutableState<String>,
    refresh: MutableState<Int>
) {
    repository.deactivateCatalogCategory(row.id)
    // Compared by id, so a stale copy of the row still matches; an edit in progress on another
    // category is left as is.
    if (editing.value?.id == row.id) {
        editing.value = null
        name.value = ""
    }
    // Incremented even when the form was not cleared, for example 0 becomes 1.
    refresh.value += 1
}
