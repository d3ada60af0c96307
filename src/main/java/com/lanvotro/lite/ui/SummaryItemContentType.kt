/*
 * Maps a list index to the content type of that currency summary.
 */
package com.lanvotro.lite.ui

class SummaryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<CurrencySummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
