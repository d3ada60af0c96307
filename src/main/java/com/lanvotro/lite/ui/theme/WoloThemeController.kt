/*
 * Pairs the current dark flag with the callback that asks its owner to change it.
 */
package com.lanvotro.lite.ui.theme

data class WoloThemeController(
    val darkTheme: Boolean,
    val setDarkTheme: (Boolean) -> Unit
)
