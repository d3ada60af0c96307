/*
 * Click handler that loads one category row into the edit form by marking it as edited and
 * pre-filling its name.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.CatalogCategoryEntity

internal class CategoryEditAction(
    private val row: CatalogCategoryEntity,
    private val editing: MutableState<CatalogCategoryEntity?>,
    private val name: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Once this is set, a later saveCategory passes this row's id to the repository.
        editing.value = row
        name.value = row.name
    }
}
