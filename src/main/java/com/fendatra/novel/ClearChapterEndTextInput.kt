/*
 * Text-change callback for the end chapter field that keeps only digits and at most four of them,
 * so "12a345" becomes "1234".
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class ClearChapterEndTextInput(
    private val endChapterText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        endChapterText.value = text.filter { it.isDigit() }.take(4)
    }
}
