/*
 * Binds one catalog item to the add callback, giving a no-argument action.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.CatalogItemEntity

private class CatalogAddAction(
    private val onAdd: (CatalogItemEntity) -> Unit,
    private val item: CatalogItemEntity,
) : () -> Unit {
    override fun invoke() = onAdd(item)
}
