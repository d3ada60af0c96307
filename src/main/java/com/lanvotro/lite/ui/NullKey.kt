/*
 * Key function that discards its argument and always yields null.
 */
package com.lanvotro.lite.ui

object NullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
