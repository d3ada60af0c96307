/*
 * Adapts a per-category content-type lambda into an index lookup over a fixed category list.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.HotelRoomCategoryEntity

private class CategoryItemContentType(
    private val contentType: (HotelRoomCategoryEntity) -> Any?,
    private val items: List<HotelRoomCategoryEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
