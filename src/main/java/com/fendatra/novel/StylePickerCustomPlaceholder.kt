/*
 * Shows a fixed hint alongside the custom style field while its text is blank.
 */
package com.fendatra.novel

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class StylePickerCustomPlaceholder(
    private val themeMode: ThemeMode,
    private val customTextState: MutableState<String>
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // Whitespace-only text counts as blank, so the hint stays until a visible character is
        // typed.
        if (customTextState.value.isBlank()) {
            Text(
                "自定义文风要求，如：多用短句、少用成语、对白口语化",
                color = AppColors.textTertiary(themeMode),
                fontSize = 14.sp
            )
        }
        // The inner field is drawn on every call, whether or not the hint shows.
        inner()
    }
}
