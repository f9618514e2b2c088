package com.fendatra.novel

import androidx.compose.ui.graphics.Color

/**
 * Visual settings for one tool type.
 */
internal data class CreativeToolStyle(
    val type: CreativeToolType,
    val iconText: String,
    val title: String,
    val subtitle: String,
    val cardStart: Color,
    val cardEnd: Color,
    val iconStart: Color,
    val iconEnd: Color,
    val titleColor: Color,
)
