/*
 * Turns a per-room key lambda into an index lookup over a fixed room list.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.HotelRoomEntity

private class RoomItemKey(
    private val key: (HotelRoomEntity) -> Any,
    private val items: List<HotelRoomEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
