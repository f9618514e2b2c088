/*
 * Holds one exported chapter; every field has a default, and status defaults to draft.
 */
package com.fendatra.novel

data class ProjectExportChapter(
    val chapter_no: Int = 0,
    val title: String = "",
    val summary: String = "",
    val content: String = "",
    val word_count: Int = 0,
    val generation_prompt: String = "",
    val ai_model: String = "",
    val status: String = "draft",
)
