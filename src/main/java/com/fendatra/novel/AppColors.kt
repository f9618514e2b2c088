/*
 * Maps a ThemeMode to fixed Compose colors. Each function returns its dark color only when the
 * mode is DARK, and any other mode gets the light color.
 */
package com.fendatra.novel

import androidx.compose.ui.graphics.Color

object AppColors {
    fun background(mode: ThemeMode) = if (mode == ThemeMode.DARK) Color(0xFF12141D) else Color(0xFFF7F8FA)
    fun surface(mode: ThemeMode) = if (mode == ThemeMode.DARK) Color(0xFF1A1D28) else Color.White
    /**
     * Returns the same colors as surface in both modes.
     */
    fun card(mode: ThemeMode) = if (mode == ThemeMode.DARK) Color(0xFF1A1D28) else Color.White
    /**
     * In dark mode this gives the same color as background. In light mode it is a separate gray.
     */
    fun soft(mode: ThemeMode) = if (mode == ThemeMode.DARK) Color(0xFF12141D) else Color(0xFFF2F3F5)
    fun textPrimary(mode: ThemeMode) = if (mode == ThemeMode.DARK) Color(0xFFF2F3F5) else Color(0xFF12141D)
    fun textSecondary(mode: ThemeMode) = if (mode == ThemeMode.DARK) Color(0xFFD0D4DC) else Color(0xFF5C6370)
    fun textTertiary(mode: ThemeMode) = if (mode == ThemeMode.DARK) Color(0xFF8E97A6) else Color(0xFF98A1AE)
    fun divider(mode: ThemeMode) = if (mode == ThemeMode.DARK) Color(0xFF2A2F3A) else Color(0xFFEDEFF3)
}
