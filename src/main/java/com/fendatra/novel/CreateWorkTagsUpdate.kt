/*
 * Replaces a draft's background and character tag lists together in one copy call, overwriting
 * both lists at once.
 */
package com.fendatra.novel

internal class CreateWorkTagsUpdate(
    private val background: List<String>,
    private val characters: List<String>
) : (CreateWorkDraft) -> CreateWorkDraft {
    override fun invoke(draft: CreateWorkDraft): CreateWorkDraft =
        draft.copy(backgroundTags = background, characterTags = characters)
}
