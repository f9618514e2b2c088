/*
 * Tracks focus on the words-per-chapter field and, when focus leaves, rewrites its text as a
 * number within 500..10000, updating the draft only if that number differs from its current value.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

class WordsFocusHandler(
    private val draft: CreateWorkDraft,
    private val onChange: (((CreateWorkDraft) -> CreateWorkDraft) -> Unit),
    private val editingWords: MutableState<Boolean>,
    private val wordsText: MutableState<String>
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        editingWords.value = state.isFocused
        if (!state.isFocused) {
            // Unparseable or empty text falls back to the draft's current value.
            val parsed = wordsText.value.toIntOrNull()
                ?: draft.targetWordsPerChapter
            val clamped = parsed.coerceIn(
                500,
                10000
            )
            wordsText.value = clamped.toString()
            if (clamped != draft.targetWordsPerChapter) {
                onChange(FocusLostWordsTransform(clamped))
            }
        }
    }
}
