package com.lanvotro.lite.ui

import com.lanvotro.lite.data.DeliveryMethodEntity

// Maps a list index to the content type of the delivery method at that position.
class MethodContentType(
    private val contentType: ((Any?) -> Any?),
    private val items: List<DeliveryMethodEntity>
) : Function1<Int, Any?> {
    /**
     * An index outside items throws, and the entity reaches contentType only as Any?.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
