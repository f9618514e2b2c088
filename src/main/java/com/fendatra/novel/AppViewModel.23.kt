package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private fun buildMemoryModePromptSection(novelId: String): String {
        val styleSetting = novelSettingContent(novelId, "style_setting")
        return buildString {
            appendLine("【记忆模式】")
            appendLine("四维记忆：使用四维记忆续写：静态基底不可任意更改；人物伤势、生死、道具归属与关系以最新正文为准，动态状态次之，旧召回不能重置最新状态；未回收伏笔可自然呼应，已回收伏笔不得再次悬置。")
            // The style block is added only when a style setting exists.
            if (styleSetting.isNotBlank()) {
                appendLine()
                appendLine("【小说文风设定】")
                appendLine(styleSetting.trim())
            }
        }.trim()
    }

    private fun buildNovelMemory(
        novelId: String,
        upToChapterOrder: Int? = null
    ): String {
        // An unknown novel yields an empty memory string rather than an error.
        val novel = novels.firstOrNull { it.id == novelId } ?: return ""
        return buildFourDimMemoryBody(
            novel = novel,
            upToChapterOrder = upToChapterOrder
        )
    }

    private fun buildFourDimMemoryBody(novel: Novel, upToChapterOrder: Int?): String {
        val novelId = novel.id
        val novelOutlines = outlines.filter { it.novelId == novelId }
        val budgets = fourDimBudgets(aiConfig.model)
        val validChapters = validFourDimChapters(novelId, upToChapterOrder)
        // Only chapters strictly before upToChapterOrder count, so the chapter being rewritten
        // never feeds its own memory.
        val fullChapters = novel.volumes
            .flatMap { it.chapters }
            .filter { it.content.isNotBlank() }
            .filter { upToChapterOrder == null || it.order < upToChapterOrder }
            .sortedBy { it.order }
        // With no limit, the chapter being prepared is the one after the last chapter with text.
        // For example, if the last filled chapter has order 7, this gives 8. If no chapter has
        // text, it gives 1.
        val currentOrder = upToChapterOrder ?: ((fullChapters.lastOrNull()?.order ?: 0) + 1)
        val chapterOutlines = novelOutlines
            .filter { it.type == "chapter_outline" }
            .mapIndexedNotNull { index, material ->
                val chapterNo = extractChapterOrder(material.title).takeIf { it > 0 } ?: (index + 1)
                parseStructuredChapterOutlineFromMaterial(material, chapterNo, material.title, 2500)
            }
            .sortedBy { it.chapterNo }
        // Prefer the outline for exactly this chapter. Otherwise use the latest outline at or
        // before it, so a gap in the plan reuses the nearest earlier one.
        val currentOutline = chapterOutlines.firstOrNull { it.chapterNo == currentOrder }
            ?: chapterOutlines.lastOrNull { it.chapterNo <= currentOrder }
        val plannedText = listOf(
            currentOutline?.title.orEmpty(),
            currentOutline?.summary.orEmpty(),
            currentOutline?.detailOutline.orEmpty(),
            currentOutline?.keyConflict.orEmpty(),
            currentOutline?.charactersInvolved.orEmpty(),
            validChapters.lastOrNull()?.delta?.summary.orEmpty()
        ).filter { it.isNotBlank() }.joinToString("\n").ifBlank {
            // plannedText is never blank: it falls back to the novel summary, then the title.
            // Later selection and retrieval always get some query text.
            novel.summary.ifBlank { novel.title }
        }
        val staticSections = listOf(
            "小说：书名《${novel.title}》｜题材：${novel.genre}",
            "故事简介：${novel.summary.ifBlank { "暂无简介" }}",
            "世界规则：${worldviewSettingText(novelId).ifBlank { "以既有正文为准" }}",
            "基础人物档案：${characterSettingText(novelId).ifBlank { "以既有正文为准" }}",
            "文风：${novelSettingContent(novelId, "style_setting").ifBlank { "延续既有正文语气" }}"
        )
        // Each static section gets an equal share minus 30 characters, but never less than 600.
        // For example, staticChars 5000 gives 5000/5-30 = 970. When the budget is small, the 600
        // floor can push the total over budget, and the outer take then cuts the later sections.
        val staticSectionLimit = maxOf(600, budgets.staticChars / staticSections.size - 30)
        val staticBase = staticSections.joinToString("\n\n") { it.take(staticSectionLimit) }
            .take(budgets.staticChars)
        val outlineTexts = chapterOutlines.map { outline ->
            outline.chapterNo to buildString {
                append("第${outline.chapterNo}章《${outline.title}》")
                if (outline.summary.isNotBlank()) append("\n摘要：${outline.summary}")
                if (outline.detailOutline.isNotBlank()) append("\n细纲：${outline.detailOutline}")
                if (outline.endingHook.isNotBlank()) append("\n尾钩：${outline.endingHook}")
            }
        }
        var outlineText = selectFourDimOutlines(outlineTexts, plannedText, currentOrder, budgets.outlineChars)
        // If no chapter outline fits, the master outline is used, clipped to the same outline
        // budget.
        if (outlineText.isBlank()) outlineText = novelOutlines
            .firstOrNull { it.type == "master_outline" }
            ?.content
            ?.take(budgets.outlineChars)
            .orEmpty()
        val characterMap = memoryCharacterProfiles(novelId)
        val (requiredNames, nameAliases) = fourDimRequiredCharacters(
            characterMap,
            plannedText,
            currentOutline?.charactersInvolved.orEmpty(),
            fourDimCharacterStates(validChapters).keys.toList()
        )
        val characterText = requiredNames
            .joinToString("\n\n") { name ->
                val profile = characterMap[name] ?: return@joinToString name
                buildString {
                    append("角色名：${profile.name}")
                    if (profile.dimension.isNotBlank()) append(" / ${profile.dimension}")
                    if (profile.effectiveRole.isNotBlank()) append("；定位：${profile.effectiveRole}")
                    if (profile.relations.isNotBlank()) append("；供给/关系：${profile.relations}")
                    if (profile.personality.isNotBlank()) append("；性格：${profile.personality}")
                    if (profile.currentStatus.isNotBlank()) append("；当前状态：${profile.currentStatus}")
                    if (profile.goal.isNotBlank()) append("；目标：${profile.goal}")
                    if (profile.speakingStyle.isNotBlank()) append("；语气：${profile.speakingStyle}")
                    if (profile.memoryAnchors.isNotBlank()) append("；不可背叛锚点：${profile.memoryAnchors}")
                }
            }
        // Required profiles are not truncated like other sections; oversized character data fails
        // the whole build instead of being cut.
        if (characterText.length > 24000) {
            throw IllegalArgumentException("关键人物基础档案超过24000字符，请缩短人物资料；未裁剪必取档。")
        }
        val dynamicText = fourDimStateText(
            validChapters,
            plannedText,
            budgets.stateChars,
            requiredNames,
            nameAliases
        )
        val timelineText = fourDimTimelineText(
            validChapters = validChapters,
            plannedText = plannedText,
            requiredNames = requiredNames,
            profiles = nameAliases
        )
        val recentProgress = fourDimRecentProgress(validChapters, 6)
        val retrievalText = retrieveFourDimHistory(
            validChapters,
            plannedText,
            8,
            budgets.retrievalChars
        )
        val recentTextRaw = formatRecentFullTexts(
            fullChapters,
            budgets.recentChars,
            budgets.recentChapterLimit
        )
        // The last 4000 characters of the latest chapter are repeated as a continuity anchor, even
        // if the recent window already includes them.
        val openingAnchor = fullChapters.lastOrNull()?.content
            ?.trim()
            ?.takeLast(4000)
            .orEmpty()
        return buildString {
            appendLine("【1. 静态基底：不可任意更改的设定】")
            appendLine(staticBase)
            appendLine()

            appendLine("【关键人物基础档案：主角与本章人物必取】")
            appendLine(characterText.ifBlank { "本章未指定关键人物。" })
            appendLine()
            if (outlineText.isNotBlank()) {
                appendLine("【本章相关剧情规划：未来计划不是已发生事实】")
                appendLine(outlineText)
                appendLine()
            }

            appendLine("【2. 动态状态：最新实际进度】")
            appendLine(dynamicText)
            appendLine()

            appendLine("【已提取事件时间轴：章节顺序不代表故事时间先后】")
            appendLine(timelineText)
            appendLine()
            if (recentProgress.isNotBlank()) {
                appendLine("最近剧情摘要：")
                appendLine(recentProgress)
                appendLine()
            }

            appendLine("【3. 历史召回：旧事实须结合最新状态解释】")
            appendLine(retrievalText)
            appendLine()

            appendLine("【4. 短时滑动窗口：最近原文】")
            appendLine(recentTextRaw.ifBlank { "暂无已完成前文，本章为正式正文的起始章节。" })
            appendLine()
            if (openingAnchor.isNotBlank()) {
                appendLine("【上文末尾：必须自然承接】")
                appendLine(openingAnchor)
                appendLine()
            }

            appendLine("回忆/倒叙、并行线和时序未确定的记录不能覆盖当前人物状态；时间未明确时不得补造日期。")
        }.trim()
    }

    private fun fourDimMemoryFor(novelId: String): FourDimMemory {
        // An unknown novel gets a fresh empty memory that is not stored in the map.
        return fourDimMemories[novelId] ?: FourDimMemory(novelId)
    }

    private fun memoryCharacterProfiles(novelId: String): Map<String, MemoryCharacterProfile> {
        val setting = characterSettingText(novelId)
        val records = characters.filter { it.novelId == novelId }
        return fourDimCharacterProfiles(setting, records)
    }

    private fun validFourDimChapters(
        novelId: String,
        beforeOrder: Int? = null
    ): List<FourDimChapter> {
        val sources = novels
            .firstOrNull { it.id == novelId }
            ?.volumes
            ?.flatMap { it.chapters }
            ?.filter { it.content.isNotBlank() && (beforeOrder == null || it.order < beforeOrder) }
            ?.sortedBy { it.order }
            .orEmpty()
            .map { FourDimSource(it.order, it.title, it.content) }
        return fourDimValidRecords(sources, fourDimMemoryFor(novelId).chapters, beforeOrder)
    }

}
