/*
 * Maps a list index to the key of that currency summary.
 */
package com.lanvotro.lite.ui

class SummaryItemKey(
    private val key: (Any?) -> Any,
    private val items: List<CurrencySummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
