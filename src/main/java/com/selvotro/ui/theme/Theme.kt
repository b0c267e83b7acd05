/*
 * Wraps content in a Material 3 theme whose color scheme is one of two fixed palettes, picked by
 * darkTheme, which defaults to the system dark-mode setting. Typography stays at the library
 * defaults, and two monospaced text styles are exposed for direct use.
 */
package com.selvotro.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

// Fixed (non-dynamic) color schemes; unset roles keep the Material defaults.

private val Dark = darkColorScheme(
    primary              = Color(0xFF7CC6FF), onPrimary              = Color(0xFF00344F),
    secondary            = Color(0xFF9FD8A3),
    background           = Color(0xFF0B0D10), onBackground           = Color(0xFFE6E8EB),
    surface              = Color(0xFF14161A), onSurface              = Color(0xFFE6E8EB),
    surfaceVariant       = Color(0xFF1E2228), onSurfaceVariant       = Color(0xFF9AA3AF),
    error                = Color(0xFFFF6B6B), onError                = Color(0xFF3B0000),
    outline              = Color(0xFF39404A),
)

/**
 * Only four roles are set here, so onPrimary, secondary and surfaceVariant fall back to the light
 * defaults rather than mirroring the dark palette.
 */
private val Light = lightColorScheme(
    primary              = Color(0xFF00629E),
    background           = Color(0xFFF7F8FA),
    surface              = Color(0xFFFFFFFF),
    error                = Color(0xFFBA1A1A),
)

/** Monospaced text styles. */
val monoNumber = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp)
/**
 * These styles set only family and size, so weight and color stay unspecified and come from the
 * surrounding style when merged.
 */
val monoSmall = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp)

@Composable
fun SelvoTroTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) Dark else Light,
        typography = Typography(),
        content = content,
    )
}
