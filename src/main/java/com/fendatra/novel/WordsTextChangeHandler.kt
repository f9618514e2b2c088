/*
 * Keeps up to five ASCII digits of typed word-count text and sends each parsable value to the
 * draft, where TypedWordsTransform clamps it.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

class WordsTextChangeHandler(
    private val wordsText: MutableState<String>,
    private val onChange: (((CreateWorkDraft) -> CreateWorkDraft) -> Unit)
) : (String) -> Unit {
    override fun invoke(input: String) {
        // Keep only ASCII digits
        val digits = input.filter { it in '0'..'9' }.take(5)
        wordsText.value = digits
        val parsed = digits.toIntOrNull()
        if (parsed != null) {
            onChange(TypedWordsTransform(parsed))
        }
    }
}
