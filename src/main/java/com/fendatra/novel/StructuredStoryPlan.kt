/*
 * Bundles a story plan's text sections with a list of chapter outlines in one value.
 */
package com.fendatra.novel

data class StructuredStoryPlan(
    val summary: String,
    val characterProfile: String,
    val worldview: String,
    val masterOutline: String,
    val chapterOutlines: List<StructuredChapterOutline>,
    val hooks: String,
    val memory: String,
)
