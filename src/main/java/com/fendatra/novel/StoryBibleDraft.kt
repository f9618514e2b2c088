/*
 * Holds a story bible draft as ten plain string fields; equality, copy and destructuring come from
 * the data class.
 */
package com.fendatra.novel

data class StoryBibleDraft(
    val summary: String,
    val storyMainline: String,
    val endingPlan: String,
    val characterArcs: String,
    val worldBuilding: String,
    val coreForeshadowing: String,
    val extraNotes: String,
    val characterProfile: String,
    val worldview: String,
    val memory: String,
)
