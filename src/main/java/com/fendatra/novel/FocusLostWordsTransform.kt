/*
 * Copies a draft with targetWordsPerChapter set to the given clamped value.
 */
package com.fendatra.novel

class FocusLostWordsTransform(
    private val clamped: Int
) : (CreateWorkDraft) -> CreateWorkDraft {
    override fun invoke(draft: CreateWorkDraft) = draft.copy(targetWordsPerChapter = clamped)
}
