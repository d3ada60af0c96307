/*
 * Key function that ignores its argument and always returns null.
 */
package com.lanvotro.lite.ui

internal object RestaurantTablePickerDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
