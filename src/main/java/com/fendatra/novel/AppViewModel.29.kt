package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Counts every non-whitespace character; for example, "a b\n" gives 2.
     */
    private fun countNonBlankChars(text: String): Int = text.count { !it.isWhitespace() }

    private fun presence(label: String, content: String): String {
        val count = countNonBlankChars(content)
        // A count of zero prints "无", so content that is only whitespace reports as absent.
        return "- $label：${if (count > 0) "有（${count}字）" else "无"}"
    }

    /**
     * A value that is blank after trimming prints "无".
     */
    private fun kv(label: String, value: String): String =
        "$label：${value.trim().ifBlank { "无" }}"

    fun chapterOutlineWordCounts(novelId: String, chapter: Chapter): ChapterOutlineWordCounts {
        // Match the chapter outline by chapter number, or by title as a fallback
        val outline = outlines.firstOrNull {
            // The first match wins. An empty chapter title is contained in every title, so any
            // chapter outline of the novel would match.
            it.novelId == novelId &&
                it.type == "chapter_outline" &&
                (extractChapterOrder(it.title) == chapter.order || it.title.contains(chapter.title))
        } ?: return ChapterOutlineWordCounts()
        val content = outline.content
        return ChapterOutlineWordCounts(
            countNonBlankChars(extractOutlineField(content, listOf("- 本章摘要：", "本章摘要："))),
            countNonBlankChars(extractOutlineBlock(content, listOf("- 细纲：", "细纲："))),
            countNonBlankChars(extractOutlineField(content, listOf("- 章节尾钩：", "章节尾钩：", "- 尾钩：", "尾钩：", "- 章节结尾钩子：", "章节结尾钩子：")))
        )
    }

    fun buildMemoryLoadLog(novelId: String, chapter: Chapter): String {
        // An unknown novel id yields the fixed no-record message instead of a partial log.
        val novel = novels.firstOrNull { it.id == novelId } ?: return "暂无记忆加载记录。"
        val memoryMode = aiConfig.memoryMode
        val budgets = memoryBudgets(aiConfig.model)
        val sourceOutline = outlines.filter { it.novelId == novelId }.firstOrNull {
            it.type == "chapter_outline" &&
                (extractChapterOrder(it.title) == chapter.order || it.title.contains(chapter.title))
        }
        val outline = parseStructuredChapterOutlineFromMaterial(sourceOutline, chapter.order, chapter.title, 2500)
        // Only earlier chapters with non-blank text count, oldest first.
        val previousChapters = novel.volumes.flatMap { it.chapters }
            .filter { it.order < chapter.order && it.content.isNotBlank() }
            .sortedBy { it.order }
        val loadedOrders = mutableSetOf<Int>()
        val retrievedMemoryText = formatRecentFullTexts(previousChapters, budgets.recentFullTextChars, budgets.recentChapterLimit, loadedOrders)
        // Chapter numbers taken from the "### 第N章" headings of the loaded full-text window
        val includedOrders = Regex("""(?m)^### 第(\d+)章""").findAll(retrievedMemoryText).mapNotNull { it.groupValues.getOrNull(1)?.toIntOrNull() }.toList()
        // Uses the device's default locale and time zone.
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        return buildString {
            appendLine("[$timestamp] 写作前记忆加载清单")
            appendLine(kv("章节", "第${chapter.order}章 ${chapterDisplayTitle(chapter)}"))
            appendLine(kv("模型/记忆", "${aiConfig.model} / $memoryMode"))
            appendLine(kv("上下文预算", memoryBudgetText(budgets)))
            // This section appears only when the mode string is exactly "四维记忆".
            if (memoryMode == "四维记忆") {
                val fdBudgets = fourDimBudgets(aiConfig.model)
                val archivedChapters = validFourDimChapters(novelId, chapter.order)
                val characterStateCount = fourDimCharacterStates(archivedChapters).values.sumOf { it.size }
                // Keys are made distinct across archived chapters, so a relationship updated in
                // several chapters counts once.
                val relationshipStateCount = archivedChapters.flatMap { it.delta.relationships.keys }.distinct().size
                val plotStateCount = archivedChapters.flatMap { it.delta.plotArcs.keys }.distinct().size
                val foreshadowStateCount = archivedChapters.flatMap { it.delta.foreshadowing.keys }.distinct().size
                appendLine()
                appendLine("四维记忆分层")
                appendLine("- 静态基底：上限${fdBudgets.staticChars}字")
                appendLine("- 本章相关规划：上限${fdBudgets.outlineChars}字")
                appendLine("- 动态状态：上限${fdBudgets.stateChars}字，当前状态键${characterStateCount + relationshipStateCount + plotStateCount + foreshadowStateCount}个")
                appendLine("- 关键人物基础档案：必取，上限24000字；主角与本章角色不参与检索裁剪")
                appendLine("- 故事时间轴：上限8000字，倒叙/并行/未知时序不覆盖当前状态")
                appendLine("- 历史召回：上限${fdBudgets.retrievalChars}字，轻量检索（内置 BM25）")
                appendLine("- 短时滑动窗口：上限${fdBudgets.recentChars}字 / ${fdBudgets.recentChapterLimit}章")
                appendLine(if (archivedChapters.isEmpty()) "- 有效归档章节：无" else "- 已归档章节：${archivedChapters.joinToString("、") { "第${it.chapterOrder}章" }}")
                // Clamped at zero because archived chapters can outnumber written ones; for
                // example, 3 written and 5 archived shows 0, not -2.
                appendLine("- 待补建前文章节：${(previousChapters.size - archivedChapters.size).coerceAtLeast(0)}章（写作前逐章补建，失败停止续写）")
                appendLine("- 归档规则：第二版字段化提取，仅检查结构，未执行事实核验")
            }
            appendLine()
            appendLine("持久化记忆")
            appendLine(presence("故事简介", novel.summary))
            appendLine(presence("人物设定（大纲）", characterSettingText(novelId)))
            appendLine(presence("世界观设定（大纲）", worldviewSettingText(novelId)))
            appendLine(presence("小说文风设定", novelSettingContent(novelId, "style_setting")))
            appendLine(presence("全书大纲全文（含以上段落）", buildOverallOutlinePreview(novelId)))
            appendLine()
            appendLine("本章规划")
            appendLine(presence("本章摘要", outline.summary))
            appendLine(presence("本章细纲", outline.detailOutline))
            appendLine(presence("章节结尾钩子", outline.endingHook))
            appendLine(presence("核心冲突", outline.keyConflict))
            appendLine(presence("涉及角色", outline.charactersInvolved))
            appendLine()
            appendLine("前文持久化记忆")
            appendLine("- 已写章节数：${previousChapters.size}章")
            // An empty window means no numbered headings were found in the loaded text.
            if (includedOrders.isEmpty()) appendLine("- 前文正文窗口：无（没有可用正文）") else appendLine("- 前文正文窗口：包含 ${includedOrders.joinToString(", ") { "$it" }} 章（${countNonBlankChars(retrievedMemoryText)}字）")
        }.trim()
    }
}
