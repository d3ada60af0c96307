package com.lanvotro.lite.ui

import com.lanvotro.lite.data.DeliveryDriverEntity

// Maps a list index to the key of the driver at that position.
class DriverItemKey(
    private val key: ((Any?) -> Any?),
    private val items: List<DeliveryDriverEntity>
) : Function1<Int, Any?> {
    /**
     * p1 must be a valid index into items, or items[p1] throws IndexOutOfBoundsException.
     */
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
