package com.fendatra.novel

/**
 * Maps each outline to the block model.buildLightOutlineBlock returns, adding nothing.
 */
private class ExistingOutlineTextBlockMapper(private val model: AppViewModel) :
    (StructuredChapterOutline) -> CharSequence {
    override fun invoke(p1: StructuredChapterOutline): CharSequence {
        return model.buildLightOutlineBlock(p1)
    }
}
