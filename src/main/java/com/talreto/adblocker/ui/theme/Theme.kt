package com.talreto.adblocker.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Slate backgrounds, emerald for protection and allowed, red for blocked, cyan and amber as accents.
val Slate900 = Color(0xFF0F172A)
val Slate800 = Color(0xFF1E293B)
val Slate700 = Color(0xFF334155)
val Slate400 = Color(0xFF94A3B8)
val Emerald500 = Color(0xFF10B981)
val Emerald400 = Color(0xFF34D399)
val Cyan400 = Color(0xFF22D3EE)
val Amber400 = Color(0xFFFBBF24)
val Red400 = Color(0xFFF87171)

private val DarkColors = darkColorScheme(
    primary = Emerald500,
    onPrimary = Slate900,
    secondary = Cyan400,
    background = Slate900,
    onBackground = Color.White,
    surface = Slate800,
    onSurface = Color.White,
    surfaceVariant = Slate700,
    onSurfaceVariant = Slate400,
    error = Red400
)

@Composable
fun D54AdBlockerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors, content = content)
}
