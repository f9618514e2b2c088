/*
 * Immutable saved record of one chapter; actualSummary defaults to null when omitted.
 */
package com.fendatra.novel

data class PersistedChapter(
    val id: String,
    val title: String,
    val content: String,
    val wordCount: Int,
    val status: String,
    val updatedAt: String,
    val order: Int,
    val actualSummary: String? = null,
)
