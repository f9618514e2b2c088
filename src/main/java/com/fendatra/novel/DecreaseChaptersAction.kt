/*
 * Lowers the planned chapter count by one, never below 1, and writes the result to both the field
 * text and the draft.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

class DecreaseChaptersAction(
    private val draft: CreateWorkDraft,
    private val onChange: (((CreateWorkDraft) -> CreateWorkDraft) -> Unit),
    private val chaptersText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val next = (draft.plannedChapters - 1).coerceAtLeast(1)
        chaptersText.value = next.toString()
        onChange(DecrementedChaptersTransform(next))
    }
}
