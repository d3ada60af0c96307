/*
 * A key function that ignores its item and always yields null.
 */
package com.lanvotro.lite.ui

/** @suppress */
private object NullItemKeyProvider : (Any?) -> Nothing? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
