/*
 * Turns a per-category key lambda into an index lookup over a fixed category list.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.HotelRoomCategoryEntity

private class CategoryItemKey(
    private val key: (HotelRoomCategoryEntity) -> Any,
    private val items: List<HotelRoomCategoryEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
