/*
 * Shows a draft and an AI rewrite side by side, with buttons to keep the draft or apply the
 * rewrite. All five values are state holders shared with the caller. Both buttons end by setting
 * compareResult to null. The accept path first splices the result into editorValue's text over
 * compareRange, so that range must still fit the current text when the button is pressed.
 * Otherwise replaceRange throws.
 */
package com.fendatra.novel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CompareDialogContent(
    private val vm: AppViewModel,
    private val compareOriginal: MutableState<String>,
    private val compareResult: MutableState<String?>,
    private val editorValue: MutableState<TextFieldValue>,
    private val compareRange: MutableState<TextRange>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text("AI 改写与润色效果对比", color = AppColors.textPrimary(vm.themeMode), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            DetailTextCard("原文草稿", compareOriginal.value, vm.themeMode, modifier = Modifier.weight(1f))
            // A null result is shown as an empty card instead of failing.
            DetailTextCard("AI 改写版本", compareResult.value?:"", vm.themeMode, modifier = Modifier.weight(1f), accent = Color(0xFF165DFF))
        }
        Spacer(modifier = Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SecondaryButton("保留原文", vm.themeMode, modifier = Modifier.weight(1f)) {
                // This only drops the result and leaves the editor text as it was.
                compareResult.value = null
            }
            // For example, text "abcdef", range start 1 end 3 and result "XY" give "aXYdef".
            GradientButton("采用 AI 改写版本", Icons.Default.Check, modifier = Modifier.weight(1f)) {
                // Replace the compared selection with the AI result, then close the comparison
                editorValue.value = editorValue.value.copy(text = editorValue.value.text.replaceRange(compareRange.value.start, compareRange.value.end, compareResult.value ?: ""))
                // This is cleared after the splice because the splice reads compareResult.
                // Clearing it first would insert an empty string.
                compareResult.value = null
            }
        }
    }
}
