/*
 * Returns a copy of a draft with only its audience replaced.
 */
package com.fendatra.novel

class AudienceChangeTransform(
    private val audience: NovelAudience
) : (CreateWorkDraft) -> CreateWorkDraft {
    override fun invoke(draft: CreateWorkDraft) = draft.copy(audience = audience)
}
