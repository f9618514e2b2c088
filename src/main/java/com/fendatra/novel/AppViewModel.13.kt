package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class AppViewModel(application: Application) : AndroidViewModel(application) {

    fun clearChapterContent(
        novelId: String,
        startChapter: Int,
        endChapter: Int,
        clearContent: Boolean,
        clearSummary: Boolean,
        clearDetail: Boolean,
        clearHook: Boolean
    ): String {
        var currentNovel = novels.firstOrNull { it.id == novelId } ?: return "未找到当前作品。"
        // Start and end may arrive in either order, and the lower bound is clamped to 1. For
        // example, 5 and 2 give 2..5, while 0 and -3 give 1..-3, which is empty and ends with the
        // no-chapters message.
        val from = minOf(startChapter, endChapter).coerceAtLeast(1)
        val to = maxOf(startChapter, endChapter)
        // Only orders that exist as chapters are collected, so gaps inside from..to are skipped.
        // The result message still reports the full requested range.
        val targetOrders = currentNovel.volumes
            .flatMap { volume -> volume.chapters }
            .map { chapter -> chapter.order }
            .filter { order -> order in from..to }
            .toSortedSet()

        if (targetOrders.isEmpty()) {
            return "所选章节范围内没有章节。"
        }

        val labels = buildList {
            if (clearContent) add("正文章节内容")
            if (clearSummary) add("大纲摘要")
            if (clearDetail) add("细纲内容")
            if (clearHook) add("钩子内容")
        }
        if (labels.isEmpty()) {
            return "请至少选择一种要清理的内容。"
        }

        if (clearContent) {
            val clearedVolumes = currentNovel.volumes.map { volume ->
                volume.copy(
                    chapters = volume.chapters.map { chapter ->
                        if (chapter.order !in targetOrders || chapter.content.isBlank()) {
                            chapter
                        } else {
                            chapter.copy(
                                content = "",
                                wordCount = 0,
                                note = "刚刚"
                            )
                        }
                    }
                )
            }
            // The novel's word count is re-summed over every chapter, not reduced by the cleared
            // amount.
            val updatedNovel = currentNovel.copy(
                wordCount = clearedVolumes.flatMap { volume -> volume.chapters }.sumOf { chapter -> chapter.wordCount },
                note = "刚刚",
                volumes = clearedVolumes
            )
            // Reassigned so that syncNovelHooksOutline below sees the cleared chapters.
            currentNovel = updatedNovel
            novels = novels.map { novel -> if (novel.id == novelId) updatedNovel else novel }
            // Must run after novels is replaced, because totalNovelWords reads the updated list.
            profile = profile.copy(totalWords = totalNovelWords())
        }

        if (clearSummary || clearDetail || clearHook) {
            outlines = outlines.map { material ->
                if (
                    material.novelId != novelId ||
                    material.type != "chapter_outline" ||
                    extractChapterOrder(material.title) !in targetOrders
                ) {
                    return@map material
                }
                var newContent = material.content
                if (clearSummary) newContent = newContent.removeOutlineFieldLine("本章摘要")
                if (clearDetail) newContent = newContent.removeOutlineDetailBlock()
                if (clearHook) newContent = newContent.removeOutlineFieldLine("章节尾钩")
                material.copy(content = newContent, note = "刚刚")
            }
            syncNovelHooksOutline(currentNovel)
        }

        // A single persist covers both the chapter and the outline changes.
        persistAsync()
        val range = if (from == to) "第 $from" else "第 $from-$to"
        return "已清理" + range + " 章的" + labels.joinToString("、") + "。"
    }

    private fun String.removeOutlineFieldLine(label: String): String {
        // The match needs the "- " marker and the full-width colon "："; any indentation before it
        // is ignored.
        val prefix = "- $label："
        return lines()
            .filter { line -> !line.trimStart().startsWith(prefix) }
            .joinToString("\n")
            .trim()
    }

    // Drops the detail field line and every following line up to the next "- " field.
    private fun String.removeOutlineDetailBlock(): String {
        val result = mutableListOf<String>()
        var skippingDetail = false
        lines().forEach { line ->
            val trimmed = line.trimStart()
            when {
                // The detail header line itself is dropped, and so are numbered items such as "1.
                // …", since they do not start with "- ". A second detail header keeps skipping,
                // because this branch is checked first.
                trimmed.startsWith("- 细纲：") -> skippingDetail = true
                // The next "- " field ends the block and is kept, so the hook line that follows
                // the detail survives.
                skippingDetail && trimmed.startsWith("- ") -> skippingDetail = false
            }
            if (!skippingDetail) {
                result += line
            }
        }
        return result.joinToString("\n").trim()
    }

    internal suspend fun generateContinuationOutline(
        novelId: String,
        chapterOrder: Int,
        targetWords: Int,
        requirement: String
    ): StructuredChapterOutline {
        val currentNovel = novels.firstOrNull { it.id == novelId }
            ?: throw IllegalStateException("未找到当前作品。")
        val recentChapterContext = buildRecentChapterContext(novelId, chapterOrder)
        ensureFourDimArchiveForWriting(novelId, chapterOrder)
        val memory = buildNovelMemory(novelId, upToChapterOrder = chapterOrder)
        val allChapters = outlines
            .filter { material -> material.novelId == novelId && material.type == "chapter_outline" }
            .mapIndexed { index, material ->
                val order = extractChapterOrder(material.title).takeIf { value -> value > 0 } ?: index + 1
                parseStructuredChapterOutlineFromMaterial(
                    outline = material,
                    chapterNo = order,
                    fallbackTitle = material.title,
                    defaultTargetWords = targetWords
                )
            }
            .sortedBy { chapter -> chapter.order }
        // Fallback values used by the parser wherever the AI reply lacks a field.
        val baseChapter = StructuredChapterOutline(
            order = chapterOrder,
            title = "第 $chapterOrder 章 待拟标题",
            summary = "延续前文冲突，按续写要求推进第 $chapterOrder 章剧情。",
            coreConflict = "",
            characters = "",
            detail = "",
            hook = "",
            targetWords = targetWords
        )
        // Usage is recorded before the request is sent.
        recordAIUsage()
        val outlineLines = requestAIText(
            systemPrompt = "你是中文网文章节策划编辑。请为连载小说续写下一章策划稿，只输出章节策划信息块，不要解释。",
            userPrompt = """
                请为作品《${currentNovel.title}》续写第 $chapterOrder 章的策划稿，暂时不要写正文。
                题材：${currentNovel.genre}
                用户续写要求（同时约束章节大纲、细纲与章尾钩子）：${requirement.ifBlank { "自然承接前文，推进主线" }}
                目标字数：$targetWords

                ${buildMemoryModePromptSection(novelId)}

                【长期记忆】
                $memory

                【分章摘要索引】
                ${buildOutlineIndex(allChapters).ifBlank { "暂无章节索引，请围绕作品主线续写。" }}

                【最近章节记忆】
                $recentChapterContext

                请严格使用下面格式：
                第 $chapterOrder 章 章节标题
                - 本章摘要：一句话概括本章
                - 核心冲突：本章核心矛盾
                - 涉及角色：出场角色
                - 目标字数：$targetWords
                - 细纲：
                1. 第一条推进分点
                2. 第二条推进分点
                3. 第三条推进分点
                4. 第四条推进分点
                - 章节尾钩：一句话有效尾钩

                要求：
                1. 必须紧接上一章结尾，不能重复已写剧情；
                2. 标题、摘要、核心冲突、细纲和尾钩都要落实用户续写要求，并延续人物关系与世界规则；
                3. 尾钩要能直接承接下一章。
            """.trimIndent()
        )
        val baseOutline = parseStructuredChapterDetailFromText(outlineLines, baseChapter)
        // The requested order and target words override whatever the reply contained.
        val generated = baseOutline.copy(
            order = chapterOrder,
            targetWords = targetWords
        )
        // This check runs before anything is written back to outlines.
        validateGeneratedOutline(generated, requireDetail = true, requireHook = true)
        val currentMaterial = outlines.firstOrNull { material ->
            material.novelId == novelId &&
                material.type == "chapter_outline" &&
                matchesChapterOrder(material.title, chapterOrder)
        }
        upsertChapterOutlineMaterial(
            novel = currentNovel,
            chapter = generated,
            existingOutline = currentMaterial
        )
        // The novel is re-read instead of using currentNovel, because novels may have changed
        // during the suspended AI request.
        novels.firstOrNull { it.id == novelId }?.let(::syncNovelHooksOutline)
        return generated
    }

    private suspend fun streamStoryPlanStage(
        baseDraft: StoryPlanDraft,
        prefixText: String,
        statusText: String,
        systemPrompt: String,
        userPrompt: String
    ): TextRequestResult {
        // Streamed chunks are appended after prefixText, and the prefix is shown before any chunk
        // arrives.
        val builder = StringBuilder(prefixText)
        setStoryPlanDraft(
            draft = baseDraft.copy(
                text = builder.toString(),
                statusText = statusText
            ),
            persist = false
        )
        var lastEmitLength = builder.length
        return requestDeepSeekStreamingText(
            systemPrompt = systemPrompt,
            userPrompt = userPrompt
        ) { chunk ->
            builder.append(chunk)
            // Drafts are pushed only after 140 or more new characters. For example, with a
            // 20-character prefix the first push happens at 160 or more. A trailing remainder
            // under 140 is not pushed by this callback.
            if (builder.length - lastEmitLength >= 140) {
                lastEmitLength = builder.length
                setStoryPlanDraft(
                    draft = baseDraft.copy(
                        text = builder.toString(),
                        isStreaming = false,
                        isSaved = false,
                        statusText = statusText
                    ),
                    persist = false
                )
            }
        }
    }
}
