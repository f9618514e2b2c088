/*
 * Tests whether a tag appears in the selected list, using an equality match on the whole string.
 */
package com.fendatra.novel

private class TagSelectedPredicate(
    private val selectedTags: List<String>
) : (String) -> Boolean {
    override fun invoke(tag: String): Boolean = selectedTags.contains(tag)
}
