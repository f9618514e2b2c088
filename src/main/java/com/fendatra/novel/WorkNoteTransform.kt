package com.fendatra.novel

/**
 * Replaces the summary as given; copy carries the other draft fields over.
 */
class WorkNoteTransform(
    private val text: String
) : (CreateWorkDraft) -> CreateWorkDraft {
    override fun invoke(draft: CreateWorkDraft) = draft.copy(summary = text)
}
