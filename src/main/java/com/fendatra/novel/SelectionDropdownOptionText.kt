/*
 * Draws one dropdown option's mapped label, using a fixed accent color when it matches the current
 * selection.
 */
package com.fendatra.novel

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun SelectionDropdownOptionText(
    optionLabel: (String) -> String,
    option: String,
    selected: String,
    themeMode: ThemeMode
) {
    // The match is plain string equality on the raw option, so every duplicate of the selected
    // value is highlighted.
    Text(
        optionLabel(option),
        color = if (option == selected) Color(0xFF165DFF) else AppColors.textPrimary(themeMode),
        fontSize = 12.sp
    )
}
