package com.fendatra.novel

/**
 * A free-read sample chapter of a bookstore item.
 */
data class SampleChapter(val title: String, val content: String)
