package com.fendatra.novel

/**
 * Wraps model.buildLightOutlineBlock so it can be passed as a function value.
 */
private class LightOutlineBlockMapper(private val model: AppViewModel) :
    (StructuredChapterOutline) -> CharSequence {
    override fun invoke(p1: StructuredChapterOutline): CharSequence {
        return model.buildLightOutlineBlock(p1)
    }
}
