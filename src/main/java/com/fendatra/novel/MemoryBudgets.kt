/*
 * Groups character budgets per memory section, plus an optional recent-chapter limit.
 */
package com.fendatra.novel

data class MemoryBudgets(
    val outlineChars: Int,
    val timelineChars: Int = 0,
    val summaryChars: Int = 0,
    val recentFullTextChars: Int,
    val recentChapterLimit: Int? = null,
    val retrievalChars: Int = 0
)
