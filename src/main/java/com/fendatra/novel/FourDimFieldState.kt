package com.fendatra.novel

/**
 * A field's value as of a chapter, with story time and evidence.
 */
data class FourDimFieldState(
    val value: String,
    val chapterNo: Int,
    val storyTime: String,
    val eventId: String,
    val evidence: List<String>,
)
