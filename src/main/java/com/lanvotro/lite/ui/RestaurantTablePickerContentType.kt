/*
 * Converts a per-table content-type function into an index-based one by reading the table at that
 * position in items.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.RestaurantTableEntity

internal class RestaurantTablePickerContentType(
    private val contentType: (RestaurantTableEntity) -> Any?,
    private val items: List<RestaurantTableEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
