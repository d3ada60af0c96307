/*
 * Turns a per-room content-type lambda into an index lookup over a fixed room list.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.HotelRoomEntity

private class RoomItemContentType(
    private val contentType: (HotelRoomEntity) -> Any?,
    private val items: List<HotelRoomEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
