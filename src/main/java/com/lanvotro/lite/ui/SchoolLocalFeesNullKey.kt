/*
 * A function object that returns null for every argument, including null.
 */
package com.lanvotro.lite.ui

object SchoolLocalFeesNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
