/*
 * Persists the form's category name, passing the edited row's id, or null when no row is being
 * edited. It then clears the form and bumps the refresh counter.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.CatalogCategoryEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.domain.SalesProfile

internal suspend fun saveCategory(
    repository: LocalSalesRepository,
    profile: SalesProfile,
    editing: MutableState<CatalogCategoryEntity?>,
    name: MutableState<String>,
    refresh: MutableState<Int>
) {
    repository.saveCatalogCategory(
        editing.value?.id,
        profile,
        name.value
    )
    // Reached only if the repository call returns normally; if it throws, the form keeps its
    // contents.
    editing.value = null
    name.value = ""
    refresh.value += 1
}
