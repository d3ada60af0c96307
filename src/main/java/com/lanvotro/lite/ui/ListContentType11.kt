/*
 * Maps a list index to the content type of the profile at that index.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.domain.SalesProfile

internal class ListContentType11(
    private val contentType: (SalesProfile) -> Any?,
    private val items: List<SalesProfile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
