/*
 * Groups five character budgets and a limit on recent chapters.
 */
package com.fendatra.novel

data class FourDimBudgets(
    val staticChars: Int,
    val outlineChars: Int,
    val stateChars: Int,
    val retrievalChars: Int,
    val recentChars: Int,
    val recentChapterLimit: Int,
)
