package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private fun findChapterTitleForOutline(novelId: String, chapterOrder: Int): String {
        val forOutline = getNovels().firstOrNull { it.id == novelId }?.volumes?.flatMap { it.chapters }?.firstOrNull { it.order == chapterOrder }
        return normalizeChapterTitle(forOutline?.title.orEmpty(), chapterOrder)
    }

    internal fun findOrCreateChapterDraft(novelId: String, chapterOrder: Int, titleHint: String): Chapter? {
        // Fast path that returns an existing chapter without touching the novel.
        getNovels().firstOrNull { it.id == novelId }?.volumes?.flatMap { it.chapters }?.firstOrNull { it.order == chapterOrder }?.let { return it }
        // Append chapters one by one until the requested order exists
        do {
            val novel = getNovels().firstOrNull { it.id == novelId } ?: return null
            val chapters = novel.volumes.flatMap { it.chapters }
            chapters.firstOrNull { it.order == chapterOrder }?.let { return it }
            val maxOrder = chapters.maxOfOrNull { it.order } ?: 0
            // The requested order is missing while a higher one exists, so it is a gap; returns
            // null rather than appending past it.
            if (maxOrder > chapterOrder) {
                return null
            }
        } while (addNewChapter(novelId, normalizeChapterTitle(titleHint, maxOrder + 1)) != null)
        return null
    }

    private fun parseChapterOutlineByOrder(novelId: String, chapterOrder: Int): StructuredChapterOutline {
        val outline = getOutlines().firstOrNull { it.novelId == novelId && it.type == "chapter_outline" && matchesChapterOrder(it.title, chapterOrder) }
        return parseStructuredChapterOutlineFromMaterial(outline, chapterOrder, findChapterTitleForOutline(novelId, chapterOrder), 2500)
    }

    internal suspend fun polishChapterOutlineByMode(novelId: String, chapterOrder: Int, mode: BatchOutlinePolishMode): Boolean {
        val novel = getNovels().firstOrNull { it.id == novelId }
        if (novel == null) {
            return false
        }
        val currentTitle = findChapterTitleForOutline(novelId, chapterOrder)
        val existingOutline = getOutlines().firstOrNull { it.novelId == novelId && it.type == "chapter_outline" && matchesChapterOrder(it.title, chapterOrder) }
        var currentOutline = parseStructuredChapterOutlineFromMaterial(existingOutline, chapterOrder, currentTitle, 2500)
        if (currentOutline.summary.isBlank()) {
            // A blank summary is replaced with a generic one so the prompt and the stored outline
            // always carry one.
            currentOutline = currentOutline.copy(summary = "围绕《" + novel.title + "》主线推进第 " + chapterOrder + " 章剧情，并延续前后章节的冲突升级。")
        }
        val needDetail = shouldGenerateDetail(mode, currentOutline)
        val needHook = shouldGenerateHook(mode, currentOutline)
        // The mode asks for nothing this outline lacks, so no request is made and nothing is
        // written.
        if (!needDetail && !needHook) {
            return false
        }
        // Outlines whose title has no usable order take their position plus one, so the third
        // untitled outline counts as chapter 3.
        val allOutlines = getOutlines().filter { it.novelId == novelId && it.type == "chapter_outline" }.mapIndexed { index, outline -> parseStructuredChapterOutlineFromMaterial(outline, extractChapterOrder(outline.title).takeIf { it > 0 } ?: (index + 1), outline.title, currentOutline.targetWords) }.sortedBy { it.chapterNo }
        ensureFourDimArchiveForWriting(novelId, chapterOrder)
        val memory = buildNovelMemory(novelId, chapterOrder)
        val recentContext = buildRecentChapterContext(novelId, chapterOrder)
        val modeRuleText = when (mode) {
            com.fendatra.novel.BatchOutlinePolishMode.FILL_DETAIL_ONLY -> "只补空白细纲，已有细纲不要覆盖。"
            com.fendatra.novel.BatchOutlinePolishMode.FILL_HOOK_ONLY -> "只补空白钩子，已有钩子不要覆盖。"
            com.fendatra.novel.BatchOutlinePolishMode.FILL_MISSING_BOTH -> "只补空白字段，已有细纲或钩子不要覆盖。"
            com.fendatra.novel.BatchOutlinePolishMode.REGENERATE_DETAIL_ONLY -> "重新生成细纲，但保留已有钩子。"
            com.fendatra.novel.BatchOutlinePolishMode.REGENERATE_HOOK_ONLY -> "重新生成钩子，但保留已有细纲。"
            com.fendatra.novel.BatchOutlinePolishMode.REGENERATE_BOTH -> "重新生成细纲和钩子。"
        }
        val systemPrompt = "你是中文网文章节策划编辑。请按要求完善当前章节的细纲和尾钩，不要输出解释。"
        val prompt = ("\n                请基于当前作品资料，完善当前章节的细纲与章节尾钩。\n\n                模式要求：" + modeRuleText + "\n                作品：" + novel.title + "\n                题材：" + novel.genre + "\n                当前章节：第 " + chapterOrder + " 章\n                当前标题：" + normalizeChapterTitle(currentOutline.title, chapterOrder) + "\n\n                【长期记忆】\n                " + memory + "\n\n                【分章摘要索引】\n                " + buildOutlineIndex(allOutlines).ifBlank { "暂无章节索引，请围绕作品主线补全当前章节。" } + "\n\n                【当前章节摘要】\n                " + currentOutline.summary + "\n\n                【当前章节核心冲突】\n                " + currentOutline.keyConflict.ifBlank { "请基于摘要提炼核心冲突" } + "\n\n                【当前章节涉及角色】\n                " + currentOutline.charactersInvolved.ifBlank { "请结合当前主线补全" } + "\n\n                【最近章节记忆】\n                " + recentContext + "\n\n                请只输出当前这一章，严格使用下面格式：\n                " + normalizeChapterTitle(currentOutline.title, chapterOrder) + "\n                - 本章摘要：" + currentOutline.summary + "\n                - 核心冲突：优化后的核心冲突\n                - 涉及角色：优化后的涉及角色\n                - 目标字数：" + currentOutline.targetWords + "\n                - 细纲：\n                1. 第一条推进分点\n                2. 第二条推进分点\n                3. 第三条推进分点\n                4. 第四条推进分点\n                - 章节尾钩：一句话有效尾钩\n            ").trimIndent()
        val parsedOutline = parseStructuredChapterDetailFromText(requestAIText(systemPrompt, prompt), currentOutline)
        // The generated outline is checked before anything is stored.
        validateGeneratedOutline(parsedOutline, needDetail, needHook)
        // Detail and hook change only when the mode asked for them. Other blank fields keep their
        // current values, but the title and target words always come from the new text.
        upsertChapterOutlineMaterial(novel, currentOutline.copy(title = parsedOutline.title, summary = parsedOutline.summary.ifBlank { currentOutline.summary }, detailOutline = if (needDetail) parsedOutline.detailOutline else currentOutline.detailOutline, endingHook = if (needHook) parsedOutline.endingHook else currentOutline.endingHook, keyConflict = parsedOutline.keyConflict.ifBlank { currentOutline.keyConflict }, charactersInvolved = parsedOutline.charactersInvolved.ifBlank { currentOutline.charactersInvolved }, targetWords = parsedOutline.targetWords), existingOutline)
        return true
    }

}
