/*
 * Sets a draft's writing style and custom style together in one copy call, overwriting both
 * fields.
 */
package com.fendatra.novel

internal class CreateWorkStyleUpdate(
    private val style: String,
    private val customStyle: String
) : (CreateWorkDraft) -> CreateWorkDraft {
    override fun invoke(draft: CreateWorkDraft): CreateWorkDraft =
        draft.copy(writingStyle = style, customWritingStyle = customStyle)
}
