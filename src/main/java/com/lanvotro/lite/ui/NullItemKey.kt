/*
 * A key function that ignores its argument and always returns null.
 */
package com.lanvotro.lite.ui

private val NullItemKey: (Any?) -> Nothing? = { null }
