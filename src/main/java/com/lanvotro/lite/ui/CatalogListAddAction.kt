package com.lanvotro.lite.ui

import com.lanvotro.lite.data.CatalogItemEntity

// onClick action that invokes the add handler with this row's item.
internal class CatalogListAddAction(
    private val onAdd: (CatalogItemEntity) -> Unit,
    private val item: CatalogItemEntity,
) : () -> Unit {
    /**
     * Every call passes the same item captured at construction.
     */
    override fun invoke() = onAdd(item)
}
