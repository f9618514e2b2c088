/*
 * Wraps the view model's buildLightOutlineBlock as a function value, so outline lists can be
 * mapped or joined with it.
 */
package com.fendatra.novel

internal class StructuredStoryPlanOutlineFormatter(
    private val model: AppViewModel,
) : (StructuredChapterOutline) -> CharSequence {
    override fun invoke(outline: StructuredChapterOutline): CharSequence =
        model.buildLightOutlineBlock(outline)
}
