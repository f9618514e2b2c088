/*
 * Bundles a novel with its outline chapters, characters, settings and written chapters for one
 * export.
 */
package com.fendatra.novel

/**
 * The format field defaults to a fixed version tag, and every list defaults to empty.
 */
data class ProjectExportPayload(
    val format: String = "inkspring_project_export_v1",
    val novel: ProjectExportNovel = ProjectExportNovel(),
    val outline_chapters: List<ProjectExportOutlineChapter> = emptyList(),
    val characters: List<ProjectExportCharacter> = emptyList(),
    val settings: List<ProjectExportSetting> = emptyList(),
    val chapters: List<ProjectExportChapter> = emptyList()
)
