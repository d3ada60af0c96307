/*
 * A content-type function that ignores its argument and always yields null.
 */
package com.lanvotro.lite.ui

internal object NoSecondListContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
