/*
 * Text-change callback for the start chapter field that keeps only digits and at most four of
 * them, so "x7y12345" becomes "7123".
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class ClearChapterStartTextInput(
    private val startChapterText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        startChapterText.value = text.filter { it.isDigit() }.take(4)
    }
}
