/*
 * Wraps onAdd and one item as a no-argument callback that calls onAdd(item).
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.CatalogItemEntity

internal class RestaurantDenseMenuListAddAction(
    private val onAdd: (CatalogItemEntity) -> Unit,
    private val item: CatalogItemEntity
) : () -> Unit {
    override fun invoke() {
        onAdd(item)
    }
}
