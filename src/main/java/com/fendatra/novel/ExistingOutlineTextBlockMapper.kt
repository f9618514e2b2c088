/*
 * Function object mapping each outline to its text block via the view model's
 * buildLightOutlineBlock.
 */
package com.fendatra.novel

private class ExistingOutlineTextBlockMapper(private val model: AppViewModel) :
    (StructuredChapterOutline) -> CharSequence {
    override fun invoke(outline: StructuredChapterOutline): CharSequence {
        return model.buildLightOutlineBlock(outline)
    }
}
