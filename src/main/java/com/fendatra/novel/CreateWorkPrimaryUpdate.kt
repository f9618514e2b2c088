package com.fendatra.novel

/**
 * Copies the draft, replacing primary and secondary together and keeping every other field.
 */
internal class CreateWorkPrimaryUpdate(
    private val primary: String,
    private val secondary: String
) : (CreateWorkDraft) -> CreateWorkDraft {
    override fun invoke(it: CreateWorkDraft): CreateWorkDraft =
        it.copy(genrePrimary = primary, genreSecondary = secondary)
}
