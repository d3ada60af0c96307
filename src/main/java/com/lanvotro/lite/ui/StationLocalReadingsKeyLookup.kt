/*
 * Turns a per-entity key function into the index-based key lookup a lazy list asks for, and never
 * returns null.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.StationLocalReadingEntity

internal class StationLocalReadingsKeyLookup(
    private val key: (StationLocalReadingEntity) -> Any,
    private val items: List<StationLocalReadingEntity>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
