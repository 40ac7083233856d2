package com.syroro.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's colours match res/values/colors.xml: a dark background with an amber accent. */
private val SyroroColors = darkColorScheme(
    primary = Color(0xFFF5A623),
    onPrimary = Color(0xFF1B1B1F),
    secondary = Color(0xFFF5A623),
    background = Color(0xFF1B1B1F),
    surface = Color(0xFF1B1B1F),
    surfaceVariant = Color(0xFF2A2A30),
    onBackground = Color(0xFFF2F2F2),
    onSurface = Color(0xFFF2F2F2),
    error = Color(0xFFFF6B6B),
)

@Composable
fun SyroroTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = SyroroColors, content = content)
}
