/*
 * Text handler that stores only the typed digits, capped at four.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

private class BatchChapterEndInput(
    private val endChapterText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // For example, "1a2b345" filters to "12345" and take(4) keeps "1234", so the text stays at
        // 9999 or below.
        endChapterText.value = value.filter { it.isDigit() }.take(4)
    }
}
