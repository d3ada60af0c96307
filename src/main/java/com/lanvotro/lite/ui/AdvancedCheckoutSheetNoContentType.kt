/*
 * Returns null for any item, so all items share one content type.
 */
package com.lanvotro.lite.ui

private object AdvancedCheckoutSheetNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
