/*
 * Converts a per-table key function into an index-based one by reading the table at that position
 * in items.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.RestaurantTableEntity

internal class RestaurantTablePickerKey(
    private val key: (RestaurantTableEntity) -> Any,
    private val items: List<RestaurantTableEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
