/*
 * A content-type function that ignores its item and always returns null.
 */
package com.lanvotro.lite.ui

internal object NoPackagingContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
