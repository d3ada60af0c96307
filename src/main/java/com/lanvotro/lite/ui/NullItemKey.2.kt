/*
 * Key function that ignores its item and always returns null.
 */
package com.lanvotro.lite.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
