/*
 * Copies a draft with plannedChapters set to the typed, already clamped count.
 */
package com.fendatra.novel

class TypedChaptersTransform(
    private val clamped: Int
) : (CreateWorkDraft) -> CreateWorkDraft {
    override fun invoke(draft: CreateWorkDraft) = draft.copy(plannedChapters = clamped)
}
