/*
 * Carries the text and labels of one revised chapter for a single review.
 */
package com.fendatra.novel

data class AIDeartifactReview(
    val novelId: String,
    val chapterId: String,
    val chapterOrder: Int,
    val chapterTitle: String,
    val chapterSummary: String,
    val revisedText: String,
    val assistantReply: String,
    val modeLabel: String,
)
