/*
 * Copies a draft with targetWordsPerChapter set to value clamped into 500..10000, so 42 becomes
 * 500.
 */
package com.fendatra.novel

class TypedWordsTransform(
    private val value: Int
) : (CreateWorkDraft) -> CreateWorkDraft {
    override fun invoke(draft: CreateWorkDraft) =
        draft.copy(
            targetWordsPerChapter = value.coerceIn(
                500,
                10000
            )
        )
}
