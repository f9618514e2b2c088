/*
 * Keeps the chapters text to at most three digits and sends a clamped count to the draft whenever
 * the text parses.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

class ChaptersTextChangeHandler(
    private val chaptersText: MutableState<String>,
    private val draft: CreateWorkDraft,
    private val onChange: (((CreateWorkDraft) -> CreateWorkDraft) -> Unit)
) : (String) -> Unit {
    override fun invoke(input: String) {
        val digits = input.filter { it.isDigit() }.take(3)
        // The field shows the raw digits, so "0" stays visible while the draft gets 1.
        chaptersText.value = digits
        val parsed = digits.toIntOrNull()
        if (parsed != null) {
            val clamped = parsed.coerceIn(1, MAX_PLANNED_CHAPTERS)
            if (clamped != draft.plannedChapters) {
                onChange(TypedChaptersTransform(clamped))
            }
        }
    }
}
