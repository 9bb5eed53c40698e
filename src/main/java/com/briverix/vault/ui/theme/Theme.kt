/*
 * Defines the app's fixed colours and wraps content in a dark Material 3 scheme built from them.
 * Screens that read MaterialTheme.colorScheme get these roles, while the palette object stays
 * available for direct use.
 */
package com.briverix.vault.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's colours: a deep night background, frosted glass surfaces and one cool accent. */
object BlackboxPalette {
    val accent = Color(0xFF6C8CFF)
    val accentSoft = Color(0xFF9DB2FF)
    val background = Color(0xFF0B1020)
    val backgroundDeep = Color(0xFF05070F)
    val danger = Color(0xFFFF5C6C)
    val warning = Color(0xFFFFB547)
    /**
     * The glass colours are white with a low alpha byte in ARGB order, so they tint what lies
     * beneath rather than cover it. The strong fill is about twice as opaque as the plain one.
     */
    val glassFill = Color(0x0FFFFFFF)
    val glassFillStrong = Color(0x1FFFFFFF)
    val glassStroke = Color(0x24FFFFFF)
    val textPrimary = Color(0xFFF2F4FA)
    val textSecondary = Color(0xFFB8C0D6)
    val textTertiary = Color(0xFF7D879F)
}

/** Dark Material theme over [BlackboxPalette]; the constellation background shows through. */
@Composable
fun BlackboxTheme(content: @Composable () -> Unit) {
    // Surface and background share one colour, so surfaces stand apart from the screen only where
    // surfaceVariant's translucent fill is used.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = BlackboxPalette.accent,
            onPrimary = Color.White,
            secondary = BlackboxPalette.accentSoft,
            background = BlackboxPalette.background,
            onBackground = BlackboxPalette.textPrimary,
            surface = BlackboxPalette.background,
            onSurface = BlackboxPalette.textPrimary,
            surfaceVariant = BlackboxPalette.glassFillStrong,
            onSurfaceVariant = BlackboxPalette.textSecondary,
            error = BlackboxPalette.danger,
        ),
        content = content,
    )
}
