/*
 * Builds the Material 3 theme from two static colour schemes assembled from the Color.kt
 * constants. The MyApplicationTheme composable picks either a static scheme or a wallpaper-based
 * dynamic scheme and wraps its content in MaterialTheme with the shared Typography.
 */
package com.example.ui.theme

import android.os.Build
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Accent colours fill the primary, secondary and tertiary roles, and each "on" colour is the one
 * drawn over its matching role.
 */
private val DarkColorScheme = darkColorScheme(
    primary = ElectricCyan,
    onPrimary = Color(0xFF00363D),
    primaryContainer = Color(0xFF004F58),
    onPrimaryContainer = ElectricCyanLight,
    secondary = TurboAmber,
    onSecondary = Color(0xFF452B00),
    secondaryContainer = Color(0xFF623E00),
    onSecondaryContainer = TurboAmberGlow,
    tertiary = SpeedGreen,
    onTertiary = Color(0xFF003823),
    tertiaryContainer = Color(0xFF005234),
    onTertiaryContainer = SpeedGreenGlow,
    background = DarkBg,
    onBackground = TextPrimaryDark,
    surface = DarkSurface,
    onSurface = TextPrimaryDark,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = TextSecondaryDark,
    outline = DarkCardBorder,
    outlineVariant = DarkSurfaceVariant
)

/**
 * Secondary and tertiary use the same amber and green as the dark scheme, while primary switches
 * to the darker cyan with white drawn on it.
 */
private val LightColorScheme = lightColorScheme(
    primary = ElectricCyanDark,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFBAF3FF),
    onPrimaryContainer = Color(0xFF001F24),
    secondary = TurboAmber,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFDDB3),
    onSecondaryContainer = Color(0xFF2A1700),
    tertiary = SpeedGreen,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFA7F3D0),
    onTertiaryContainer = Color(0xFF002113),
    background = LightBg,
    onBackground = TextPrimaryLight,
    surface = LightSurface,
    onSurface = TextPrimaryLight,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = TextSecondaryLight,
    outline = LightCardBorder,
    outlineVariant = Color(0xFFCBD5E1)
)

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = true, // Dark theme by default
    dynamicColor: Boolean = false, // Dynamic color off by default
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic colour needs API level S or higher. For example, with dynamicColor true on API
        // 30 and darkTheme true, this branch is skipped and DarkColorScheme is used.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        // darkTheme defaults to true and is not read from the system setting here, so callers that
        // omit it always get the dark scheme.
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
