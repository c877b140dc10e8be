/*
 * Builds fixed light and dark Material 3 color schemes from a small palette and wraps content in
 * MaterialTheme, choosing the scheme from the system dark-mode setting each time it composes;
 * typography comes from elriroTypography.
 */
package com.elriro.blocker.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only the light scheme uses every palette entry; the dark scheme reuses just Mint, EmeraldDeep
 * and Ink and sets its other roles inline.
 */
private val Emerald = Color(0xFF0F766E)
private val EmeraldDeep = Color(0xFF115E59)
private val Mint = Color(0xFF5EEAD4)
private val Ink = Color(0xFF0F172A)
private val Slate = Color(0xFF334155)
private val Cloud = Color(0xFFF0FDFA)
private val Sand = Color(0xFFE2E8F0)
private val Alert = Color(0xFFDC2626)

/**
 * Roles not set here, such as tertiary, keep lightColorScheme's defaults.
 */
private val LightColors = lightColorScheme(
    primary = Emerald,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCCFBF1),
    onPrimaryContainer = EmeraldDeep,
    secondary = Slate,
    onSecondary = Color.White,
    background = Cloud,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = Sand,
    onSurfaceVariant = Slate,
    error = Alert,
    outline = Color(0xFF94A3B8),
)

/**
 * Mint is primary here with EmeraldDeep content on it, while the container roles reverse that
 * pairing.
 */
private val DarkColors = darkColorScheme(
    primary = Mint,
    onPrimary = EmeraldDeep,
    primaryContainer = EmeraldDeep,
    onPrimaryContainer = Mint,
    secondary = Color(0xFF94A3B8),
    onSecondary = Ink,
    background = Color(0xFF020617),
    onBackground = Color(0xFFE2E8F0),
    surface = Color(0xFF0F172A),
    onSurface = Color(0xFFE2E8F0),
    surfaceVariant = Color(0xFF1E293B),
    onSurfaceVariant = Color(0xFF94A3B8),
    error = Color(0xFFF87171),
    outline = Color(0xFF475569),
)

@Composable
fun ElriroTheme(content: @Composable () -> Unit) {
    // A system theme change swaps schemes on recomposition; there is no in-app override or dynamic
    // color.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        typography = elriroTypography,
        content = content,
    )
}
