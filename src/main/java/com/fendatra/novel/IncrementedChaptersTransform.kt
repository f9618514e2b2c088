/*
 * Copies a draft, setting plannedChapters to next with no further check.
 */
package com.fendatra.novel

class IncrementedChaptersTransform(
    private val next: Int
) : (CreateWorkDraft) -> CreateWorkDraft {
    override fun invoke(draft: CreateWorkDraft) = draft.copy(plannedChapters = next)
}
