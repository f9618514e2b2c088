package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class AppViewModel(application: Application) : AndroidViewModel(application) {

    // Finds the first empty chapter (or creates one), makes sure its outline and archive are ready,
    // then has the AI write the chapter body and stores it.
    internal suspend fun generateNextChapterWithMemory(novelId: String): String {
        var novel = novels.firstOrNull { it.id == novelId } ?: return "未找到当前作品。"
        // Only the first volume is considered; failures come back as user-facing messages, not
        // exceptions.
        var volume = novel.volumes.firstOrNull() ?: return "当前作品还没有章节容器。"
        // The lowest-order blank chapter is reused before a new one is appended, so an empty draft
        // is filled rather than skipped.
        val chapter = volume.chapters
            .sortedBy { it.order }
            .firstOrNull { it.content.isBlank() }
            ?: addNewChapter(novelId)
            ?: return "无法创建新的章节草稿。"

        // Adding a chapter may have replaced the novel and volume, so look them up again.
        novel = novels.firstOrNull { it.id == novelId } ?: novel
        volume = novel.volumes.firstOrNull() ?: volume
        // If the chapter is not found in the first volume, its order falls back to the chapter
        // count, so the outline, memory and archive all key off that number.
        val chapterOrder = volume.chapters.firstOrNull { it.id == chapter.id }?.order ?: volume.chapters.size

        val matchedOutline = outlines.firstOrNull {
            it.novelId == novelId && it.type == "chapter_outline" && matchesChapterOrder(it.title, chapterOrder)
        }
        // Prefers a title from the matched outline; if that normalizes to null, the chapter's own
        // title is used.
        val fallbackTitle = if (matchedOutline != null) {
            normalizeChapterTitle(
                extractChapterTitle(matchedOutline.content.ifBlank { matchedOutline.title }),
                chapterOrder
            ) ?: normalizeChapterTitle(chapter.title, chapterOrder)
        } else {
            normalizeChapterTitle(chapter.title, chapterOrder)
        }
        val recentContext = buildRecentChapterContext(novelId, chapterOrder)

        val outline = ensureChapterOutlineReadyForWriting(novelId, chapterOrder, fallbackTitle, recentContext)
        val summary = outline.summary
        val detailOutline = outline.detailOutline
        val endingHook = outline.endingHook
        ensureFourDimArchiveForWriting(novelId, chapterOrder)

        val memory = buildNovelMemory(novelId, chapterOrder)
        // Usage is recorded before the request is sent.
        recordAIUsage()
        val memoryModeSection = buildMemoryModePromptSection(novelId)
        val prompt = """
            作品：${novel.title}
            题材：${novel.genre}
            章节序号：第 $chapterOrder 章
            章节标题：${outline.title}

            $memoryModeSection

            【长期记忆】
            $memory

            【本章摘要】
            ${summary.ifBlank { "请围绕当前主线推进本章核心事件。" }}

            【本章细纲】
            ${detailOutline.ifBlank { "请延续已有剧情，自行补足本章细纲。" }}

            【章节尾钩目标】
            ${endingHook.ifBlank { "结尾抛出新的危机、反转或真相碎片。" }}

            写作要求：
            1. 直接输出正文，字数控制在 1200-1800 字；
            2. 延续人物关系与世界规则，不能跳设定；
            3. 开头迅速进入冲突，中段推进目标，结尾必须留下尾钩；
            4. 如果是首章，也要写出强悬念开局；
            5. 充分利用本章细纲，不要把章纲原样复述成提纲。
        """.trimIndent()

        val result = requestAIText(
            "你是专业中文网文连载写手。请根据长期记忆、总纲、细纲和已写章节，直接输出可以发布的小说正文，不要解释。",
            prompt
        )

        val (content, actualSummary) = splitActualSummary(result)
        // A blank summary is passed as null rather than an empty string.
        updateChapterContent(novelId, chapter.id, outline.title, content, actualSummary.takeIf { it.isNotBlank() })
        archiveFourDimChapter(novelId, chapterOrder, outline.title, content)

        openEditor(novelId, chapter.id)
        return "已先完善第 $chapterOrder 章细纲与钩子，并生成 ${outline.title}。"
    }
}
