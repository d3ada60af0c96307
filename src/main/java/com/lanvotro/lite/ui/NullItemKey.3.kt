/*
 * Key function that returns null whatever item it is given.
 */
package com.lanvotro.lite.ui

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
