/*
 * Declares the app's fixed colours as top-level constants: cyan, amber and green accents, plus
 * separate dark and light background, surface, border and text tones. Every literal has alpha FF,
 * so all of them are fully opaque.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Primary Cyber Colors
val ElectricCyan = Color(0xFF00E5FF)
/**
 * The light scheme uses this as its primary colour instead of ElectricCyan.
 */
val ElectricCyanDark = Color(0xFF00B4D8)
val ElectricCyanLight = Color(0xFF80F2FF)

// Accent Glow Colors
val TurboAmber = Color(0xFFF59E0B)
val TurboAmberGlow = Color(0xFFFBBF24)
val SpeedGreen = Color(0xFF10B981)
val SpeedGreenGlow = Color(0xFF34D399)

// Dark Theme Surface & Background
val DarkBg = Color(0xFF090D16)
val DarkSurface = Color(0xFF0F172A)
val DarkSurfaceVariant = Color(0xFF1E293B)
val DarkCardBorder = Color(0xFF334155)
val TextPrimaryDark = Color(0xFFF8FAFC)
val TextSecondaryDark = Color(0xFF94A3B8)
val TextMutedDark = Color(0xFF64748B)

// Light Theme Surface & Background
val LightBg = Color(0xFFF8FAFC)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFF1F5F9)
val LightCardBorder = Color(0xFFE2E8F0)
val TextPrimaryLight = Color(0xFF0F172A)
val TextSecondaryLight = Color(0xFF475569)
