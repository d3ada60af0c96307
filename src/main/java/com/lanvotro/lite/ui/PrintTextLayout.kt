/*
 * Bundles a character limit, a text size and a line height into one immutable value.
 */
package com.lanvotro.lite.ui

internal data class PrintTextLayout(
    val maxChars: Int,
    val textSize: Float,
    val lineHeight: Float,
)
