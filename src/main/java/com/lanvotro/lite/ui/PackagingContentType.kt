package com.lanvotro.lite.ui

import com.lanvotro.lite.data.DeliveryPackagingEntity

// Maps a list index to the content type of the packaging at that position.
class PackagingContentType(
    private val contentType: ((Any?) -> Any?),
    private val items: List<DeliveryPackagingEntity>
) : Function1<Int, Any?> {
    /**
     * An index outside items throws, and the entity reaches contentType only as Any?.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
