package com.lanvotro.lite.ui

import com.lanvotro.lite.data.DeliveryDriverEntity

// Maps a list index to the key of the driver at that position.
class DriverItemKey(
    private val key: ((Any?) -> Any?),
    private val items: List<DeliveryDriverEntity>
) : Function1<Int, Any?> {
    /**
     * index must be a valid index into items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
