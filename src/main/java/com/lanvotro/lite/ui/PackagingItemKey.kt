package com.lanvotro.lite.ui

import com.lanvotro.lite.data.DeliveryPackagingEntity

// Maps a list index to the key of the packaging at that position.
class PackagingItemKey(
    private val key: ((Any?) -> Any?),
    private val items: List<DeliveryPackagingEntity>
) : Function1<Int, Any?> {
    /**
     * index must be a valid index into items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
