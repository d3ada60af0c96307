/*
 * Gives null as the content type for any item passed in.
 */
package com.lanvotro.lite.ui

internal object NullContentType5 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
