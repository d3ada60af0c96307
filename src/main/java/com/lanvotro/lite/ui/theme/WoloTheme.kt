/*
 * Chooses one of two Material 3 color schemes from a dark flag the caller owns, and exposes that
 * flag with the caller's change callback to descendants through a composition local. A toggle only
 * calls onDarkThemeChange; the scheme switches once the caller passes the new value back in as
 * darkTheme.
 */
package com.lanvotro.lite.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

private val WoloGold = Color(0xFFD6A33A)
private val WoloGoldSoft = Color(0xFFE6C46A)

/**
 * Roles not listed here keep the library defaults of darkColorScheme, and likewise
 * lightColorScheme below.
 */
private val WoloDarkColors = darkColorScheme(
    primary = WoloGold,
    onPrimary = Color.Black,
    secondary = WoloGoldSoft,
    background = Color(0xFF101010),
    onBackground = Color(0xFFF7F3EA),
    surface = Color(0xFF181818),
    onSurface = Color(0xFFF7F3EA),
    surfaceVariant = Color(0xFF242126),
    onSurfaceVariant = Color(0xFFD0C8BA),
    outline = Color(0xFF77716A),
)

private val WoloLightColors = lightColorScheme(
    primary = Color(0xFF9A6A00),
    onPrimary = Color.White,
    secondary = Color(0xFF725B20),
    background = Color(0xFFFFFCF6),
    onBackground = Color(0xFF201B15),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF201B15),
    surfaceVariant = Color(0xFFF4EFE6),
    onSurfaceVariant = Color(0xFF625B52),
    outline = Color(0xFF85766A),
)

/**
 * Fallback when no WoloTheme encloses the reader: it reports dark and ignores toggle requests. As
 * a static local, providing a new value recomposes the whole subtree.
 */
val LocalWoloThemeController = staticCompositionLocalOf {
    WoloThemeController(
        darkTheme = true,
        setDarkTheme = {},
    )
}

@Composable
fun WoloTheme(
    darkTheme: Boolean,
    onDarkThemeChange: (Boolean) -> Unit,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalWoloThemeController provides WoloThemeController(
            darkTheme = darkTheme,
            setDarkTheme = onDarkThemeChange,
        ),
    ) {
        // The scheme depends on darkTheme alone, with no system-setting lookup here.
        MaterialTheme(
            colorScheme = if (darkTheme) WoloDarkColors else WoloLightColors,
            content = content,
        )
    }
}
