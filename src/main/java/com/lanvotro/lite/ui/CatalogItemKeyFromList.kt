/*
 * Gives the same index-to-key mapping as CatalogItemKey, built as a lambda.
 */
package com.lanvotro.lite.ui

fun ((Any?) -> Any?).CatalogItemKeyFromList(items: List<Any?>): (Int) -> Any? {
    return { index -> this(items[index]) }
}
