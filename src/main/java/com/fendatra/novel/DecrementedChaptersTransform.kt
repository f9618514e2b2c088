/*
 * Returns a copy of a draft whose planned chapter count is next.
 */
package com.fendatra.novel

class DecrementedChaptersTransform(
    private val next: Int
) : (CreateWorkDraft) -> CreateWorkDraft {
    override fun invoke(draft: CreateWorkDraft) = draft.copy(plannedChapters = next)
}
