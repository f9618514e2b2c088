package com.fendatra.novel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: LocalDatabaseRepository = LocalDatabaseRepository(application)
    /**
     * Compact instance for parsing imports. The pretty-printing instance is used only for exported
     * text.
     */
    private val gson = Gson()
    private val prettyGson = GsonBuilder().setPrettyPrinting().create()

    // Export/Import
    /**
     * Builds a snapshot of what the current backup/export would contain, without
     * serializing it. An unknown novel id falls back to all novels.
     */
    fun buildCurrentBackupPreview(novelId: String? = null): BackupPreview {
        val selectedNovel = novelId?.let { id -> novels.firstOrNull { it.id == id } }
        val targetNovels = selectedNovel?.let { listOf(it) } ?: novels
        val novelIds = targetNovels.map { it.id }.toSet()
        val projectTitle = selectedNovel?.title ?: "当前本地数据"
        return BackupPreview(
            projectTitle = projectTitle,
            novelsCount = targetNovels.size,
            chaptersCount = targetNovels.sumOf { it.volumes.sumOf { volume -> volume.chapters.size } },
            charactersCount = characters.count { it.novelId != null && it.novelId in novelIds },
            outlinesCount = outlines.count { it.novelId != null && it.novelId in novelIds },
            inspirationsCount = 0,
            exportMode = if (selectedNovel == null) "全部作品导出" else "单个作品导出"
        )
    }

    /**
     * Serializes the current persisted app state into a pretty-printed backup JSON
     * string, stamped with the export time.
     */
    fun exportBackupJson(): String {
        // Timestamp uses the device's default time zone and carries no zone, so it is for display
        // only.
        val payload = BackupPayload(
            exportedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
            state = currentPersistedState()
        )
        return prettyGson.toJson(payload)
    }

    /**
     * Serializes one novel into a project-export JSON string.
     */
    fun exportProjectJson(novelId: String): String {
        return prettyGson.toJson(buildProjectExportPayload(novelId))
    }

    /**
     * Serializes every novel into one project-bundle JSON string.
     */
    fun exportAllProjectsJson(): String {
        val payload = ProjectExportBundle(
            exportedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
            projects = novels.map { buildProjectExportPayload(it.id) }
        )
        return prettyGson.toJson(payload)
    }

    /**
     * Parses a backup/project/bundle JSON string and returns its preview WITHOUT
     * applying it.
     */
    fun previewBackupJson(rawJson: String): BackupPreview? {
        return parseImportPayload(rawJson)?.preview
    }

    /**
     * Applies a JSON string: a full-library backup is restored, a single project is
     * added as a new novel, and a project bundle is added as several new novels.
     * Persists the result and returns a human-readable result message. Throws if the
     * content is invalid.
     */
    fun importBackupJson(rawJson: String): String {
        val parsed = parseImportPayload(rawJson)
            ?: throw IllegalArgumentException("导入内容无效，请检查是否为完整项目 JSON。")
        val message = when (val payload = parsed.payload) {
            is ImportPayload.LegacyBackup -> {
                // In-memory state is replaced first. The database write runs afterwards off the
                // main thread, and a write failure is only logged, so the success message is still
                // returned.
                applyPersistedState(payload.parsed.restoredState)
                viewModelScope.launch(Dispatchers.IO) {
                    runCatching { repository.saveAppState(payload.parsed.payload.state) }
                        .onFailure { Log.e("AppViewModel", "导入整库备份写库失败", it) }
                }
                "已恢复整库备份：${parsed.preview.novelsCount} 本作品、${parsed.preview.chaptersCount} 章内容。"
            }

            is ImportPayload.Project -> {
                val importedNovel = importProjectPayloadAsNewNovel(payload.project)
                "已导入项目：《${importedNovel.title}》"
            }

            is ImportPayload.Bundle -> {
                // Projects import independently. A failing project is dropped silently and the
                // rest still import, so the count covers successes only.
                val importedCount = payload.bundle.projects.count { projectPayload ->
                    runCatching { importProjectPayloadAsNewNovel(projectPayload, selectImported = false) }.isSuccess
                }
                // With zero successes this throws before persistAsync, and no result message is
                // returned.
                if (importedCount <= 0) {
                    throw IllegalArgumentException("项目集合中没有可导入的作品。")
                }
                "已导入项目集合：${importedCount} 本作品。"
            }
        }
        persistAsync()
        return message
    }

    /**
     * Trims the text and drops anything before the first '{' so the remainder
     * starts at the JSON object.
     */
    private fun extractImportJsonText(rawText: String): String {
        val trimmed = rawText.trim()
        if (trimmed.isBlank()) {
            return ""
        }

        // Drops any leading non-JSON text, e.g. "备份:\n{...}" becomes "{...}". Text after the
        // closing brace is kept. Input with no brace is passed on unchanged.
        val firstBrace = trimmed.indexOf('{')
        if (firstBrace >= 0) {
            return trimmed.substring(firstBrace)
        }
        return trimmed
    }

    /**
     * Tries the content as a project bundle, then as a single project, then as a full
     * backup (current or legacy format); returns null if none of them fits.
     */
    private fun parseImportPayload(rawJson: String): ParsedImport? {
        val raw = extractImportJsonText(rawJson)
        if (raw.isBlank()) {
            return null
        }

        // Each candidate shape is accepted only when its format marker matches, so a bundle is
        // never mistaken for a single project. An empty bundle falls through to the later parsers.
        runCatching {
            gson.fromJson(raw, ProjectExportBundle::class.java)
        }.getOrNull()?.takeIf {
            it.format == "inkspring_project_bundle_v1" && it.projects.isNotEmpty()
        }?.let { bundle ->
            val totalChapters = bundle.projects.sumOf { it.chapters.size }
            val totalCharacters = bundle.projects.sumOf { it.characters.size }
            // Outline count per project is outline chapters plus settings plus one for non-blank
            // outline markdown, e.g. 3 + 2 + 1 = 6.
            val totalOutlines = bundle.projects.sumOf {
                it.outline_chapters.size + it.settings.size + if (it.novel.outline_markdown.isNotBlank()) 1 else 0
            }
            return ParsedImport(
                payload = ImportPayload.Bundle(bundle),
                preview = BackupPreview(
                    projectTitle = bundle.exportedAt,
                    novelsCount = bundle.projects.size,
                    chaptersCount = totalChapters,
                    charactersCount = totalCharacters,
                    outlinesCount = totalOutlines,
                    inspirationsCount = 0,
                    exportMode = "项目集合导入"
                )
            )
        }

        runCatching {
            gson.fromJson(raw, ProjectExportPayload::class.java)
        }.getOrNull()?.takeIf {
            // A project with a blank title is rejected and falls through to the backup parsers.
            it.format == "inkspring_project_export_v1" && it.novel.title.isNotBlank()
        }?.let { projectPayload ->
            return ParsedImport(
                payload = ImportPayload.Project(projectPayload),
                preview = BackupPreview(
                    projectTitle = projectPayload.novel.title,
                    novelsCount = 1,
                    chaptersCount = projectPayload.chapters.size,
                    charactersCount = projectPayload.characters.size,
                    outlinesCount = projectPayload.outline_chapters.size + projectPayload.settings.size + if (projectPayload.novel.outline_markdown.isNotBlank()) 1 else 0,
                    inspirationsCount = 0,
                    exportMode = "PC 项目导入"
                )
            )
        }

        // A wrapped backup counts only if its state converts to a restored state. Otherwise the
        // whole text is read as a bare legacy state and labelled "旧版备份". A JSON "null" fails
        // requireNotNull and yields null.
        val payload = runCatching {
            gson.fromJson(raw, BackupPayload::class.java)
        }.getOrNull()?.takeIf { candidate ->
            runCatching { candidate.state.toRestoredAppState() }.isSuccess
        } ?: runCatching {
            val legacyState = gson.fromJson(raw, PersistedAppState::class.java)
            BackupPayload(exportedAt = "旧版备份", state = requireNotNull(legacyState))
        }.getOrNull()?.takeIf { candidate ->
            runCatching { candidate.state.toRestoredAppState() }.isSuccess
        } ?: return null

        // Conversion already succeeded during validation above, so it is repeated here to keep the
        // result.
        val parsed = ParsedBackup(
            payload = payload,
            restoredState = payload.state.toRestoredAppState()
        )
        return ParsedImport(
            payload = ImportPayload.LegacyBackup(parsed),
            preview = BackupPreview(
                projectTitle = payload.exportedAt,
                novelsCount = parsed.restoredState.novels.size,
                chaptersCount = parsed.restoredState.novels.sumOf { it.volumes.sumOf { volume -> volume.chapters.size } },
                charactersCount = parsed.restoredState.characters.size,
                outlinesCount = parsed.restoredState.outlines.size,
                inspirationsCount = parsed.restoredState.inspirations.size,
                exportMode = "整库备份恢复"
            )
        )
    }

    /**
     * Rebuilds structured chapter outlines from the plan's chapter outline blocks,
     * falling back to the matching lightweight outline for a missing title or summary
     * and for key conflict, characters and target words. Chapters with neither a title
     * nor a summary are skipped.
     */
    private fun restoreCompletedChapterOutlines(
        plan: StoryPlanDraft,
        lightOutlines: List<StructuredChapterOutline>,
        fallbackTargetWords: Int
    ): MutableList<StructuredChapterOutline> {
        // chapterNo is the block's 1-based position, not a number read from the block. A skipped
        // block still uses its number, so numbering can have gaps.
        return plan.chapterOutlineBlocks.mapIndexedNotNull { index, block ->
            val chapterNo = index + 1
            // If several lightweight outlines share a chapter number, the first one wins.
            val light = lightOutlines.firstOrNull { it.chapterNo == chapterNo }
            val title = normalizeChapterTitle(
                extractChapterTitle(block).ifBlank { light?.title.orEmpty() },
                chapterNo
            )
            val summary = extractChapterSummary(block).ifBlank { light?.summary.orEmpty() }
            if (title.isBlank() && summary.isBlank()) {
                return@mapIndexedNotNull null
            }
            StructuredChapterOutline(
                chapterNo = chapterNo,
                title = title,
                summary = summary,
                detailOutline = extractChapterDetailOutline(block),
                endingHook = extractChapterEndingHook(block),
                keyConflict = light?.keyConflict.orEmpty(),
                charactersInvolved = light?.charactersInvolved.orEmpty(),
                targetWords = light?.targetWords ?: fallbackTargetWords
            )
        }.toMutableList()
    }
}
