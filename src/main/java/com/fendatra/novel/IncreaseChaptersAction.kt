/*
 * Raises the planned chapter count by one, capped at MAX_PLANNED_CHAPTERS, and writes the result
 * to both the field text and the draft.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

class IncreaseChaptersAction(
    private val draft: CreateWorkDraft,
    private val onChange: (((CreateWorkDraft) -> CreateWorkDraft) -> Unit),
    private val chaptersText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val next = (draft.plannedChapters + 1).coerceAtMost(MAX_PLANNED_CHAPTERS)
        chaptersText.value = next.toString()
        onChange(IncrementedChaptersTransform(next))
    }
}
