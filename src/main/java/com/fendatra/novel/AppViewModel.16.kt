package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlin.math.min
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class AppViewModel(
    application: Application
) : AndroidViewModel(application) {

    /**
     * Builds light chapter outlines until [plannedChapters] are collected, resuming from the
     * cached outlines and saving every finished batch into the story plan draft.
     * Returns an empty list when a batch yields no text or no usable chapters.
     */
    private suspend fun generateLightOutlinesInBatches(
        title: String,
        genre: String,
        bible: StoryBibleDraft,
        plannedChapters: Int,
        targetWordsPerChapter: Int
    ): List<StructuredChapterOutline> {
        // A full cache skips generation entirely. It returns the lowest-numbered plannedChapters
        // entries without checking they start at 1.
        if (storyPlan.lightOutlineCache.size >= plannedChapters) {
            return storyPlan.lightOutlineCache.sortedBy { it.chapterNo }.take(plannedChapters)
        }
        // Only cached chapters inside 1..plannedChapters are resumed. Entries from a previously
        // larger plan are dropped.
        val collected = storyPlan.lightOutlineCache
            .filter { it.chapterNo in 1..plannedChapters }
            .sortedBy { it.chapterNo }
            .toMutableList()
        appendStoryPlanLog(
            "生成",
            if (collected.isEmpty()) {
                "开始生成分章摘要，共 $plannedChapters 章。"
            } else {
                "继续生成分章摘要，已完成 ${collected.size}/$plannedChapters 章。"
            }
        )
        while (collected.size < plannedChapters) {
            // Checked before each request, so cancellation stops between batches and never after a
            // chapter has been half-collected.
            currentCoroutineContext().ensureActive()
            // The next chapter number comes from the count, so this relies on collected holding
            // chapters 1..size. For example, 3 cached chapters means chapter 4 is requested next.
            val startChapter = collected.size + 1
            // Since the loop only runs while size < plannedChapters, this always equals
            // startChapter, so each pass requests exactly one chapter.
            val endChapter = min(collected.size + 1, plannedChapters)
            // The prefix repeats every finished chapter, while the prompt gets only the last 6 to
            // keep it bounded.
            val existingOutlineText = collected.joinToString("\n\n") { buildStoredChapterOutlineBlock(it) }
            val continuityContext = collected.takeLast(6)
                .joinToString("\n\n") { buildStoredChapterOutlineBlock(it) }
                .ifBlank { "暂无已生成章节，请从开篇起势。" }
            val prefixText = buildString {
                append(
                    renderStoryPlanBasePreview(
                        bible.summary,
                        bible.characterProfile,
                        bible.worldview,
                        buildMasterOutlineFromBible(bible)
                    )
                )
                append("\n\n【分章摘要】")
                if (existingOutlineText.isNotBlank()) {
                    append("\n")
                    append(existingOutlineText)
                    append("\n\n")
                } else {
                    append("\n")
                }
            }
            appendStoryPlanLog(
                "生成",
                if (startChapter == endChapter) {
                    "正在生成第 $startChapter 章摘要。"
                } else {
                    "正在生成第 $startChapter 章到第 $endChapter 章摘要。"
                }
            )
            val rangeLabel = if (startChapter == endChapter) {
                "第 $startChapter 章"
            } else {
                "第 $startChapter 章到第 $endChapter 章"
            }
            // The streaming draft carries the chapters finished so far, so progress shown during
            // streaming is not lost.
            val baseDraft = storyPlan.copy(
                chapterOutlineBlocks = collected.map { buildStoredChapterOutlineBlock(it) },
                lightOutlineCache = collected.toList(),
                phase = "light_outline",
                isGenerating = true,
                isStreaming = true,
                isCompleted = false
            )
            val statusText = "正在流式规划${rangeLabel}摘要..."
            val userPrompt = """
                    请根据以下小说策划稿，继续规划${rangeLabel}的轻量章节大纲。

                    书名：${title.trim()}
                    题材：$genre
                    故事简介：${bible.summary}
                    单章目标字数：$targetWordsPerChapter

                    小说策划稿：
                    - 主线推进：${bible.storyMainline.ifBlank { "无" }}
                    - 终局方向：${bible.endingPlan.ifBlank { "无" }}
                    - 人物弧线：${bible.characterArcs.ifBlank { "无" }}
                    - 世界规则：${bible.worldBuilding.ifBlank { "无" }}
                    - 核心伏笔：${bible.coreForeshadowing.ifBlank { "无" }}
                    - 补充备注：${bible.extraNotes.ifBlank { "无" }}

                    角色设定：
                    ${bible.characterProfile.ifBlank { "暂无" }}

                    已生成章节参考（用于保持连续性）：
                    $continuityContext

                    请直接输出${rangeLabel}，严格使用下面格式，不要加额外说明：
                    第${startChapter}章 标题
                    - 本章摘要：本章摘要，突出剧情推进与人物状态变化
                    - 核心冲突：本章核心冲突
                    - 涉及角色：涉及角色，逗号分隔
                    - 目标字数：$targetWordsPerChapter

                    要求：
                    1. 必须严格覆盖${rangeLabel}，不多不少；
                    2. 这一步只写标题、摘要、冲突和涉及角色，不要写细纲与正文；
                    3. 标题要具体、推进连续，符合爆款网文章节节奏；
                    4. 新生成章节必须承接前文进度，冲突和悬念持续升级。
                """.trimIndent()
            val result = streamStoryPlanStage(
                baseDraft,
                prefixText,
                statusText,
                "你是中文长篇网文章节规划助手。请严格按用户指定格式直接输出，不要 JSON，不要代码块，不要解释。",
                userPrompt
            )
            // A null result aborts the whole run. Batches already passed to setStoryPlanDraft
            // remain in the saved draft.
            val text = result.text ?: return emptyList()
            // Chapters the model writes outside the requested range are discarded.
            val parsed = parseStructuredChapterOutlinesFromText(text, endChapter, targetWordsPerChapter)
                .filter { it.chapterNo in startChapter..endChapter }
            // Returning here also prevents looping forever, since collected would not grow.
            if (parsed.isEmpty()) {
                return emptyList()
            }
            collected += parsed
            // sortedBy is stable, so for a repeated chapter number the entry collected first is
            // kept.
            val normalized = collected
                .sortedBy { it.chapterNo }
                .distinctBy { it.chapterNo }
                .take(plannedChapters)
            collected.clear()
            collected += normalized
            // Saving after every batch lets a later call resume from lightOutlineCache instead of
            // starting over.
            setStoryPlanDraft(
                storyPlan.copy(
                    previewText = renderStoryPlanBasePreview(
                        bible.summary,
                        bible.characterProfile,
                        bible.worldview,
                        buildMasterOutlineFromBible(bible)
                    ) + "\n\n【分章摘要】\n" + collected.joinToString("\n\n") { buildStoredChapterOutlineBlock(it) },
                    chapterOutlineBlocks = collected.map { buildStoredChapterOutlineBlock(it) },
                    lightOutlineCache = collected.toList(),
                    phase = "light_outline",
                    isGenerating = true,
                    isStreaming = true,
                    isCompleted = false,
                    generationStatusMessage = if (collected.size >= plannedChapters) {
                        "临时策划草稿已完成，正在整理可导入创作库的内容..."
                    } else {
                        "临时策划草稿已保存，已完成前 ${collected.size} 章摘要，正在继续生成后续章节..."
                    }
                )
            )
            appendStoryPlanLog(
                "入库",
                if (startChapter == endChapter) {
                    "第 $startChapter 章摘要已保存（当前 ${collected.size}/$plannedChapters）。"
                } else {
                    "第 $startChapter-$endChapter 章摘要已保存（当前 ${collected.size}/$plannedChapters）。"
                }
            )
        }
        return collected
            .sortedBy { it.chapterNo }
            .distinctBy { it.chapterNo }
            .take(plannedChapters)
    }
}
