/*
 * Returns the key of the profile at a given list index.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.domain.SalesProfile

internal class ListKey6(
    private val key: (SalesProfile) -> Any?,
    private val items: List<SalesProfile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
