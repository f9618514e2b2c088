/*
 * Function object that turns each outline into text through the view model's
 * buildLightOutlineBlock.
 */
package com.fendatra.novel

private class ContinuityContextOutlineBlockMapper(private val model: AppViewModel) :
    (StructuredChapterOutline) -> CharSequence {
    override fun invoke(outline: StructuredChapterOutline): CharSequence {
        return model.buildLightOutlineBlock(outline)
    }
}
