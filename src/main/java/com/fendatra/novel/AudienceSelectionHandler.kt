/*
 * Wraps a chosen audience in an AudienceChangeTransform and hands that transform to onChange.
 */
package com.fendatra.novel

class AudienceSelectionHandler(
    private val onChange: (((CreateWorkDraft) -> CreateWorkDraft) -> Unit)
) : (NovelAudience) -> Unit {
    override fun invoke(audience: NovelAudience) {
        onChange(AudienceChangeTransform(audience))
    }
}
