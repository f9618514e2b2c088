/*
 * Sets a draft's primary and secondary genre together in one copy call, overwriting both fields.
 */
package com.fendatra.novel

internal class CreateWorkPrimaryUpdate(
    private val primary: String,
    private val secondary: String
) : (CreateWorkDraft) -> CreateWorkDraft {
    override fun invoke(draft: CreateWorkDraft): CreateWorkDraft =
        draft.copy(genrePrimary = primary, genreSecondary = secondary)
}
