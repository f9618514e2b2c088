/*
 * Tracks whether the chapters field has focus and, when focus leaves, rewrites its text as a whole
 * number from 1 to MAX_PLANNED_CHAPTERS, pushing that number to the draft only if it differs.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

class ChaptersFocusHandler(
    private val draft: CreateWorkDraft,
    private val onChange: (((CreateWorkDraft) -> CreateWorkDraft) -> Unit),
    private val editingChapters: MutableState<Boolean>,
    private val chaptersText: MutableState<String>
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        editingChapters.value = state.isFocused
        if (!state.isFocused) {
            // On leaving the field, normalise the text to a valid chapter count
            val parsed = chaptersText.value.toIntOrNull() ?: draft.plannedChapters
            // Empty or non-numeric text falls back to the draft's count, and "0" becomes 1.
            val clamped = parsed.coerceIn(1, MAX_PLANNED_CHAPTERS)
            chaptersText.value = clamped.toString()
            // Skipping an equal value avoids sending an update that changes nothing.
            if (clamped != draft.plannedChapters) {
                onChange(FocusLostChaptersTransform(clamped))
            }
        }
    }
}
