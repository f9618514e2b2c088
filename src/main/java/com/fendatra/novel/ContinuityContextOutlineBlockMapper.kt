package com.fendatra.novel

/**
 * Same mapping as the other outline mappers: one outline, one model-built block.
 */
private class ContinuityContextOutlineBlockMapper(private val model: AppViewModel) :
    (StructuredChapterOutline) -> CharSequence {
    override fun invoke(p1: StructuredChapterOutline): CharSequence {
        return model.buildLightOutlineBlock(p1)
    }
}
