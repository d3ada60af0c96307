/*
 * Key function that ignores any summary item and returns null.
 */
package com.lanvotro.lite.ui

object SummaryNullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
