/*
 * Function object producing each outline's text block through the view model's
 * buildLightOutlineBlock.
 */
package com.fendatra.novel

private class LightOutlineBlockMapper(private val model: AppViewModel) :
    (StructuredChapterOutline) -> CharSequence {
    override fun invoke(outline: StructuredChapterOutline): CharSequence {
        return model.buildLightOutlineBlock(outline)
    }
}
