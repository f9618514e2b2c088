package com.fendatra.novel

/**
 * Replaces the title as given, with no trimming or validation.
 */
class WorkTextTransform(
    private val text: String
) : (CreateWorkDraft) -> CreateWorkDraft {
    override fun invoke(draft: CreateWorkDraft) = draft.copy(title = text)
}
