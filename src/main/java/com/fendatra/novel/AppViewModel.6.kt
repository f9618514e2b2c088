package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private fun importProjectPayloadAsNewNovel(
        payload: ProjectExportPayload,
        selectImportedProject: Boolean,
    ): Novel {
        val now = System.currentTimeMillis()
        val importedTitle = uniqueImportedNovelTitle(payload.novel.title.ifBlank { "导入项目" })
        val plannedChapterCount = listOfNotNull(
            payload.novel.total_chapters_planned,
            payload.chapters.maxOfOrNull { it.chapter_no },
            payload.outline_chapters.maxOfOrNull { it.chapter_no },
        ).maxOrNull()?.coerceAtLeast(1) ?: 1

        val chapterNoToPayload = payload.chapters.associateBy { it.chapter_no }
        val chapterNoToOutline = payload.outline_chapters.associateBy { it.chapter_no }
        val allChapters = (1..plannedChapterCount).map { chapterNo ->
            val exported = chapterNoToPayload[chapterNo]
            val outline = chapterNoToOutline[chapterNo]
            val content = exported?.content.orEmpty()
            val wordCount = exported?.word_count?.takeIf { it > 0 } ?: content.count { !it.isWhitespace() }
            Chapter(
                id = "chap-$now-$chapterNo",
                title = exported?.title?.ifBlank { null }
                    ?: outline?.title?.ifBlank { null }
                    ?: "第 $chapterNo 章 待拟标题",
                content = content,
                wordCount = wordCount,
                status = if (exported?.status.equals("published", ignoreCase = true)) ChapterStatus.PUBLISHED else ChapterStatus.DRAFT,
                updatedAtLabel = "刚刚",
                sortOrder = chapterNo,
            )
        }

        val novel = Novel(
            id = "novel-$now",
            title = importedTitle,
            coverPreset = CoverPreset.values()[((importedTitle.hashCode() and 0x7fffffff) % CoverPreset.values().size)],
            genre = payload.novel.genre.ifBlank { "未分类" },
            premise = payload.novel.premise,
            worldview = buildImportedWorldview(payload.settings),
            chapterCount = plannedChapterCount,
            status = NovelStatus.DRAFT,
            currentWordCount = allChapters.sumOf { it.wordCount },
            updatedAtLabel = "刚刚",
            createdAtLabel = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()),
            ownerNickname = profile.nickname,
            tags = listOf(payload.novel.genre.ifBlank { "导入项目" }, "项目导入"),
            volumes = listOf(
                Volume(
                    id = "vol-$now",
                    title = "第一卷：导入内容",
                    chapters = allChapters,
                ),
            ),
        )

        val importedCharacters = payload.characters.mapIndexed { index, exported ->
            CharacterCard(
                id = "char-$now-${index + 1}",
                novelId = novel.id,
                novelTitle = novel.title,
                name = exported.name?.ifBlank { null } ?: "角色${index + 1}",
                roleType = exported.role_type?.ifBlank { null } ?: "角色",
                identity = exported.background?.ifBlank { null } ?: "身份待补充",
                personality = exported.personality?.ifBlank { null } ?: "性格待补充",
                appearance = extractImportedCharacterField(exported.notes, "外貌").ifBlank { "外貌待补充" },
                relationships = extractImportedCharacterField(exported.notes, "关系").ifBlank { "关系待补充" },
                typicalLines = extractImportedCharacterField(exported.notes, "代表台词").ifBlank { "代表台词待补充" },
                abilities = extractImportedCharacterField(exported.notes, "能力"),
                accentColor = CoverPreset.values()[index % CoverPreset.values().size].start,
            )
        }

        val importedOutlines = buildList {
            payload.novel.outline_markdown.takeIf { it.isNotBlank() }?.let { outlineMarkdown ->
                add(
                    OutlineMaterial(
                        id = "out-$now-master",
                        novelId = novel.id,
                        type = "master_outline",
                        title = "总纲",
                        content = outlineMarkdown,
                        tags = listOf("导入总纲"),
                        updatedAtLabel = "刚刚",
                    ),
                )
            }
            payload.settings.forEachIndexed { index, exported ->
                add(
                    OutlineMaterial(
                        id = "out-$now-setting-${index + 1}",
                        novelId = novel.id,
                        type = when (exported.setting_type) {
                            "world" -> "worldview"
                            "foreshadow" -> "foreshadow"
                            else -> "setting"
                        },
                        title = exported.name.ifBlank { "设定${index + 1}" },
                        content = exported.content,
                        tags = listOf(exported.setting_type.ifBlank { "设定" }, "导入"),
                        updatedAtLabel = "刚刚",
                    ),
                )
            }
            payload.outline_chapters.forEach { exported ->
                add(
                    OutlineMaterial(
                        id = "out-$now-chapter-${exported.chapter_no}",
                        novelId = novel.id,
                        type = "chapter_outline",
                        title = exported.title.ifBlank { "第 ${exported.chapter_no} 章" },
                        content = buildImportedChapterOutlineContent(
                            title = exported.title.ifBlank { "第 ${exported.chapter_no} 章" },
                            summary = exported.summary,
                            detailOutline = exported.detail_outline,
                            hook = exported.ending_hook,
                        ),
                        tags = listOf("章节细纲", "导入"),
                        updatedAtLabel = "刚刚",
                    ),
                )
            }
        }

        novels = listOf(novel) + novels
        characters = importedCharacters + characters
        outlines = importedOutlines + outlines
        profile = profile.copy(totalWords = totalNovelWords())

        if (selectImportedProject) {
            selectedNovelId = novel.id
            selectedChapterId = novel.volumes.firstOrNull()?.chapters?.firstOrNull()?.id.orEmpty()
        }
        return novel
    }

    private fun uniqueImportedNovelTitle(baseTitle: String): String {
        val safeBaseTitle = baseTitle.trim().ifBlank { "导入项目" }
        if (novels.none { it.title == safeBaseTitle }) return safeBaseTitle
        var index = 2
        while (true) {
            val candidate = "$safeBaseTitle（导入$index）"
            if (novels.none { it.title == candidate }) return candidate
            index += 1
        }
    }

    private fun buildImportedWorldview(settings: List<ProjectExportSetting>): String {
        val worldSettings = settings.filter { setting ->
            setting.setting_type == "world" ||
                setting.name.contains("世界") ||
                setting.name.contains("设定")
        }
        return worldSettings.joinToString(separator = "\n\n") { setting ->
            "${setting.name.ifBlank { "设定" }}：${setting.content}"
        }.trim()
    }

    private fun extractImportedCharacterField(source: String, label: String): String {
        return Regex("""$label[：:]\s*(.+)""").find(source)?.groupValues?.getOrNull(1)?.trim().orEmpty()
    }

    private fun extractChapterOrder(title: String): Int {
        return Regex("""第\s*(\d+)\s*章""").find(title)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
    }

    private fun extractOutlineField(content: String, labels: List<String>): String {
        return content.lines()
            .map { it.trim() }
            .firstNotNullOfOrNull { line ->
                labels.firstNotNullOfOrNull { label ->
                    line.takeIf { it.startsWith(label) }?.substringAfter(label)?.trim()
                }
            }
            .orEmpty()
    }

    private fun extractOutlineBlock(content: String, labels: List<String>): String {
        val lines = content.lines()
        val startIndex = lines.indexOfFirst { line -> labels.any { label -> line.trim().startsWith(label) } }
        if (startIndex < 0) return ""
        val headerLine = lines[startIndex].trim()
        val inlineValue = labels.firstNotNullOfOrNull { label ->
            headerLine.takeIf { it.startsWith(label) }?.substringAfter(label)?.trim()
        }.orEmpty()
        if (inlineValue.isNotBlank()) return inlineValue
        // Without an inline value, collect the following lines until the next "- 字段：" line.
        val blockLines = mutableListOf<String>()
        for (index in startIndex + 1 until lines.size) {
            val line = lines[index]
            val trimmed = line.trim()
            if (trimmed.startsWith("- ") && trimmed.contains("：")) break
            blockLines += line
        }
        return blockLines.joinToString("\n").trim()
    }

}
