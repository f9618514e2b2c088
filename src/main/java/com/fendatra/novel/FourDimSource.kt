package com.fendatra.novel

/**
 * One chapter's number, title and full text, kept as separate fields.
 */
data class FourDimSource(val chapterNo: Int, val title: String, val content: String)
