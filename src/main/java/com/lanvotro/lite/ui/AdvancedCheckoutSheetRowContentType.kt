/*
 * Turns a per-row content-type function into an index lookup over items.
 */
package com.lanvotro.lite.ui

private class AdvancedCheckoutSheetRowContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
