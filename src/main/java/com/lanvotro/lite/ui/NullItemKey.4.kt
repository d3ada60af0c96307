/*
 * Key function that returns null for any item passed in.
 */
package com.lanvotro.lite.ui

object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
