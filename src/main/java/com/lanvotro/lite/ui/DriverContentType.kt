package com.lanvotro.lite.ui

import com.lanvotro.lite.data.DeliveryDriverEntity

// Maps a list index to the content type of the driver at that position.
class DriverContentType(
    private val contentType: ((Any?) -> Any?),
    private val items: List<DeliveryDriverEntity>
) : Function1<Int, Any?> {
    /**
     * An index outside items throws, and the entity reaches contentType as Any?.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
