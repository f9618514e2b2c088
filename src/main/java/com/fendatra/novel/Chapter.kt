/*
 * Holds a chapter's text, status and order; actualSummary is null unless supplied.
 */
package com.fendatra.novel

data class Chapter(
    val id: String,
    val title: String,
    val content: String,
    val wordCount: Int,
    val status: ChapterStatus,
    val updatedAt: String,
    val order: Int,
    val actualSummary: String? = null,
)
