package com.lanvotro.lite.ui

import com.lanvotro.lite.data.DeliveryMethodEntity

// Maps a list index to the key of the delivery method at that position.
class MethodItemKey(
    private val key: ((Any?) -> Any?),
    private val items: List<DeliveryMethodEntity>
) : Function1<Int, Any?> {
    /**
     * index must be a valid index into items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
