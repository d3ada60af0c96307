/*
 * Maps window sizes in dp to layout choices: a width class, a catalog column count, a short-height
 * flag, and whether the cart pane stays visible.
 */
package com.lanvotro.lite.ui

/** Width classes of the window, narrowest first; woloWidthBucket picks one from a width in dp. */
enum class WoloWidthBucket { PHONE_NARROW, PHONE_COMFORT, PHONE_WIDE, MEDIUM, EXPANDED, LARGE, XLARGE }

fun woloWidthBucket(widthDp: Int): WoloWidthBucket = when {
    widthDp < 320 -> WoloWidthBucket.PHONE_NARROW
    // Every width below 360 falls in PHONE_NARROW, so 359 dp gives PHONE_NARROW and 360 dp gives
    // PHONE_COMFORT.
    widthDp < 360 -> WoloWidthBucket.PHONE_NARROW
    widthDp < 400 -> WoloWidthBucket.PHONE_COMFORT
    widthDp < 600 -> WoloWidthBucket.PHONE_WIDE
    widthDp < 840 -> WoloWidthBucket.MEDIUM
    widthDp < 1200 -> WoloWidthBucket.EXPANDED
    widthDp < 1600 -> WoloWidthBucket.LARGE
    else -> WoloWidthBucket.XLARGE
}

fun catalogColumns(widthDp: Int): Int = when {
    widthDp < 360 -> 2
    widthDp < 480 -> 2
    widthDp < 600 -> 3
    widthDp < 840 -> 3
    widthDp < 1200 -> 4
    else -> 5
}

fun compactHeight(heightDp: Int): Boolean = heightDp < 480
/**
 * The pane persists from 600 dp, the same width at which woloWidthBucket moves from PHONE_WIDE to
 * MEDIUM.
 */
fun usePersistentCartPane(widthDp: Int): Boolean = widthDp >= 600
