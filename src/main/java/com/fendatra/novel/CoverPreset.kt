/*
 * Defines five two-color cover gradients, each running from its start color to its end color.
 */
package com.fendatra.novel

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

enum class CoverPreset(
    val start: Color,
    val end: Color,
) {
    BLUE_PURPLE(Color(0xFF165DFF), Color(0xFF7B61FF)),
    PINK_PURPLE(Color(0xFFFF7B80), Color(0xFF7B61FF)),
    GREEN_BLUE(Color(0xFF00B42A), Color(0xFF165DFF)),
    ORANGE_BLUE(Color(0xFFFF7D00), Color(0xFF165DFF)),
    DARK_BLUE(Color(0xFF1D2129), Color(0xFF165DFF));

    /**
     * With no offsets given, linearGradient spans the drawn area diagonally, from the top-left
     * corner to the bottom-right.
     */
    fun brush(): Brush =
        Brush.linearGradient(listOf(start, end))
}
