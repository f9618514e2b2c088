/*
 * Copies a draft with plannedChapters set to the given clamped value.
 */
package com.fendatra.novel

class FocusLostChaptersTransform(
    private val clamped: Int
) : (CreateWorkDraft) -> CreateWorkDraft {
    override fun invoke(draft: CreateWorkDraft) = draft.copy(plannedChapters = clamped)
}
