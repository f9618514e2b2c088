/*
 * Picks one of two Material 3 colour schemes from a dark/light flag and applies it to the content
 * through MaterialTheme.
 */
package com.fendatra.novel.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Both schemes share primary and secondary and differ only in background, surface and the text
 * colours drawn on them. Every other role keeps the library default.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF165DFF),
    secondary = Color(0xFF7B61FF),
    background = Color(0xFFF7F8FA),
    surface = Color.White,
    onBackground = Color(0xFF12141D),
    onSurface = Color(0xFF12141D),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF165DFF),
    secondary = Color(0xFF7B61FF),
    background = Color(0xFF12141D),
    surface = Color(0xFF1A1D28),
    onBackground = Color(0xFFF2F3F5),
    onSurface = Color(0xFFF2F3F5),
)

@Composable
fun HoroTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
