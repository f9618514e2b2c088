/*
 * Draws a hint text alongside an input field's inner content while the shared text is blank.
 */
package com.fendatra.novel

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class DraftTextPlaceholder(
    private val placeholder: String,
    private val themeMode: ThemeMode,
    private val textState: MutableState<String>
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // isBlank treats whitespace-only input as empty, so for "  " the hint still shows.
        if (textState.value.isBlank()) {
            Text(
                text = placeholder,
                color = AppColors.textTertiary(themeMode),
                fontSize = 14.sp
            )
        }
        // The inner field is drawn on every call, whether or not the hint shows.
        inner()
    }
}
