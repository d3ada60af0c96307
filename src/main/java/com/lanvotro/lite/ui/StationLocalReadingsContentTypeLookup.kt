/*
 * Turns a per-entity content-type function into the index-based form a lazy list asks for.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.StationLocalReadingEntity

internal class StationLocalReadingsContentTypeLookup(
    private val contentType: (StationLocalReadingEntity) -> Any?,
    private val items: List<StationLocalReadingEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
