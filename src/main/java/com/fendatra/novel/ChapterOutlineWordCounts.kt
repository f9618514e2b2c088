/*
 * Word counts for an outline's summary, detail and hook parts, each defaulting to zero.
 */
package com.fendatra.novel

data class ChapterOutlineWordCounts(
    val summary: Int = 0,
    val detail: Int = 0,
    val hook: Int = 0,
)
