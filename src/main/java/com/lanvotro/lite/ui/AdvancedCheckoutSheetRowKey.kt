/*
 * Turns a per-row key function into an index lookup over items.
 */
package com.lanvotro.lite.ui

private class AdvancedCheckoutSheetRowKey(val key: (Any?) -> Any?, val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
