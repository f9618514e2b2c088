/*
 * Carries a novel's metadata, outline and chapter progress for project export.
 */
package com.fendatra.novel

/**
 * Defaults give an untitled draft with zero chapters.
 */
data class ProjectExportNovel(
    val title: String = "",
    val genre: String = "",
    val male_lead_name: String = "",
    val female_lead_name: String = "",
    val premise: String = "",
    val outline_markdown: String = "",
    val status: String = "draft",
    val current_chapter_no: Int = 0,
    val total_chapters_planned: Int = 0
)
