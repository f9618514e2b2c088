/*
 * Describes one planned outline chapter for export, from summary through ending hook.
 */
package com.fendatra.novel

/**
 * Defaults mark the chapter as planned, with a target of 3000 words.
 */
data class ProjectExportOutlineChapter(
    val chapter_no: Int = 0,
    val title: String = "",
    val summary: String = "",
    val detail_outline: String = "",
    val ending_hook: String = "",
    val key_conflict: String = "",
    val characters_involved: String = "",
    val target_words: Int = 3000,
    val status: String = "planned"
)
