/*
 * Turns an index into the key computed from the room at it.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.HotelRoomEntity

class HotelRoomsKeyAt(
    private val key: (Any) -> Any,
    private val items: List<HotelRoomEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
