/*
 * Key function that ignores its argument and always returns null.
 */
package com.lanvotro.lite.ui

private object InventoryLocationsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
