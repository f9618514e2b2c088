package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.Locale
import kotlin.math.max

class AppViewModel(application: Application) : AndroidViewModel(application) {

    // Gathers a novel with its characters, outlines and chapters into an export payload.
    private fun buildProjectExportPayload(novelId: String): ProjectExportPayload {
        // Fails the whole export rather than producing an empty payload.
        val novel = novels.firstOrNull { it.id == novelId } ?: throw IllegalArgumentException("未找到要导出的作品。")
        val novelCharacters = characters.filter { it.novelId == novelId }
        val novelOutlines = outlines.filter { it.novelId == novelId }
        // Takes whichever master or volume outline comes first in the list; a master outline is
        // not preferred over a volume one.
        val outlineMaterial = novelOutlines.firstOrNull { it.type == "master_outline" || it.type == "volume_outline" }
        val mainOutline = outlineMaterial?.content.orEmpty()
        // Keys come from the number parsed out of each outline title; if two outlines yield the
        // same order, the later one wins, and chapters with no matching plan export empty summary,
        // detail and hook.
        val chapterPlans = novelOutlines
            .filter { it.type == "chapter_outline" }
            .associateBy { extractChapterOrder(it.title) }
        // Chapters from every volume share one order sequence; the stable sort keeps volume order
        // for equal orders.
        val chapters = novel.volumes.flatMap { it.chapters }.sortedBy { it.order }

        // The two protagonist fields are the first two characters by list position, empty when
        // there are fewer. The planned count never drops below the real count: 20 planned with 25
        // chapters gives 25.
        return ProjectExportPayload(
            novel = ProjectExportNovel(
                novel.title,
                novel.genre,
                novelCharacters.getOrNull(0)?.name.orEmpty(),
                novelCharacters.getOrNull(1)?.name.orEmpty(),
                novel.summary,
                mainOutline.ifBlank { "${novel.summary}\n\n${novel.worldview}" }.trim(),
                novel.status.name.lowercase(Locale.getDefault()),
                chapters.count { it.content.isNotBlank() },
                max(novel.plannedChapters, chapters.size)
            ),
            outlineChapters = chapters.map { chapter ->
                val plan = chapterPlans[chapter.order]
                // The target word count has a floor of 3000: a 1,200-word chapter exports 3000, a
                // 4,500-word one exports 4500.
                ProjectExportOutlineChapter(
                    chapter.order,
                    chapter.title,
                    plan?.let { extractOutlineField(it.content, listOf("- 本章摘要：", "本章摘要：")) }.orEmpty(),
                    plan?.let { extractOutlineBlock(it.content, listOf("- 细纲：", "细纲：")) }.orEmpty(),
                    plan?.let { extractOutlineField(it.content, listOf("- 章节尾钩：", "章节尾钩：", "- 尾钩：", "尾钩：")) }.orEmpty(),
                    "",
                    novelCharacters.joinToString("、", transform = { it.name }).take(120),
                    chapter.wordCount.coerceAtLeast(3000),
                    "planned"
                )
            },
            chapters = chapters.map { chapter ->
                val plan = chapterPlans[chapter.order]
                ProjectExportChapter(
                    chapter.order,
                    chapter.title,
                    plan?.let { extractOutlineField(it.content, listOf("- 本章摘要：", "本章摘要：")) }.orEmpty(),
                    chapter.content,
                    chapter.wordCount,
                    "",
                    "",
                    chapter.status.name.lowercase(Locale.getDefault())
                )
            },
            settings = buildList {
                if (novel.worldview.isNotBlank()) {
                    // Inside buildList, size + 1 gives 1-based sort orders in insertion order, so
                    // the novel's own worldview, when present, is always 1.
                    add(ProjectExportSetting("world", "世界观", novel.worldview, size + 1))
                }
                novelOutlines
                    .filter { it.type == "worldview" || it.type == "setting" || it.type == "map" || it.type == "foreshadow" }
                    .forEach { item ->
                        add(
                            ProjectExportSetting(
                                when (item.type) {
                                    "worldview" -> "world"
                                    "map" -> "map"
                                    "foreshadow" -> "foreshadow"
                                    else -> "setting"
                                },
                                item.title,
                                item.content,
                                size + 1
                            )
                        )
                    }
            },
            characters = novelCharacters.mapIndexed { index, character ->
                ProjectExportCharacter(
                    name = character.name,
                    role = character.role,
                    personality = character.personality,
                    background = character.identity,
                    notes = listOf(
                        character.relationship.takeIf { it.isNotBlank() }?.let { "关系：$it" },
                        character.ability.takeIf { it.isNotBlank() }?.let { "能力：$it" },
                        character.appearance.takeIf { it.isNotBlank() }?.let { "外貌：$it" },
                        character.quote.takeIf { it.isNotBlank() }?.let { "代表台词：$it" }
                    ).filterNotNull().joinToString("\n"),
                    sortOrder = index + 1
                )
            }
        )
    }

}
