package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

// This file holds one part of the AppViewModel class: the outline handling for chapters,
// the hook outline sync, and the recent-chapter context builder used when writing a chapter.
// Members used here but declared in other parts of the class:
//   val novels: List<Novel>
//   val outlines: List<OutlineMaterial>
//   val aiConfig: AIConfig
//   private fun extractChapterOrder(title: String): Int
//   private suspend fun requestAIText(systemPrompt: String, userPrompt: String): String
//   private fun buildStoredChapterOutlineBlock(chapter: StructuredChapterOutline): String
//   private fun parseStructuredChapterOutlineFromMaterial(outline: OutlineMaterial?, chapterNo: Int, fallbackTitle: String, defaultTargetWords: Int): StructuredChapterOutline
//   private fun parseStructuredChapterDetailFromText(text: String, fallbackChapter: StructuredChapterOutline): StructuredChapterOutline
//   private fun validateGeneratedOutline(chapter: StructuredChapterOutline, requireDetail: Boolean, requireHook: Boolean)
//   private fun buildOutlineIndex(chapters: List<StructuredChapterOutline>): String
//   private fun buildHooksSummary(chapters: List<StructuredChapterOutline>): String
//   private fun normalizeChapterTitle(title: String, order: Int): String
//   private fun matchesChapterOrder(title: String, order: Int): Boolean
//   private fun buildNovelMemory(novelId: String, upToChapterOrder: Int?): String
//   private suspend fun ensureFourDimArchiveForWriting(novelId: String, chapterOrder: Int)
//   fun addOutline(outline: OutlineMaterial)
//   fun updateOutline(outline: OutlineMaterial)
//   fun deleteOutline(id: String)
class AppViewModel(application: Application) : AndroidViewModel(application) {

    private fun upsertChapterOutlineMaterial(
        novel: Novel,
        chapter: StructuredChapterOutline,
        existingOutline: OutlineMaterial? = null
    ) {
        val outline = OutlineMaterial(
            id = existingOutline?.id ?: "out-${System.currentTimeMillis()}-chapter-${chapter.chapterNo}",
            novelId = novel.id,
            type = "chapter_outline",
            title = normalizeChapterTitle(chapter.title, chapter.chapterNo),
            content = buildStoredChapterOutlineBlock(chapter),
            tags = listOf(if (chapter.detailOutline.isBlank() && chapter.endingHook.isBlank()) "AI 分章摘要" else "AI 细纲", novel.genre),
            updatedAt = "刚刚"
        )
        if (existingOutline == null) addOutline(outline) else updateOutline(outline)
    }

    fun syncNovelHooksOutline(novel: Novel) {
        val chapterOutlines = outlines
            .filter { it.novelId == novel.id && it.type == "chapter_outline" }
            .mapIndexed { index, outline ->
                val chapterOrder = extractChapterOrder(outline.title).takeIf { it > 0 } ?: (index + 1)
                parseStructuredChapterOutlineFromMaterial(outline, chapterOrder, outline.title, 2500)
            }
            .sortedBy { it.chapterNo }
        val hooksContent = buildHooksSummary(chapterOutlines)
        // The hooks outline is found by its title text, not by type. The title built below
        // contains the same text, so the next sync finds and updates it instead of adding another.
        val existing = outlines.firstOrNull { it.novelId == novel.id && it.title.contains("章节钩子") }
        // If no chapter has hook content, any stale hooks outline is removed rather than kept.
        if (hooksContent.isBlank()) {
            existing?.let { deleteOutline(it.id) }
            return
        }
        val outline = OutlineMaterial(
            id = existing?.id ?: "out-${System.currentTimeMillis()}-hooks",
            novelId = novel.id,
            type = "foreshadow",
            title = "《${novel.title}》章节钩子",
            content = hooksContent,
            tags = listOf("AI 钩子", novel.genre),
            updatedAt = "刚刚"
        )
        if (existing == null) addOutline(outline) else updateOutline(outline)
    }

    private suspend fun ensureChapterOutlineReadyForWriting(
        novelId: String,
        chapterOrder: Int,
        fallbackTitle: String,
        recentContext: String
    ): StructuredChapterOutline {
        // An unknown novel id yields an empty outline with the default 2500 target words. Nothing
        // is generated or stored for it.
        val novel = novels.firstOrNull { it.id == novelId }
            ?: return StructuredChapterOutline(
                chapterNo = chapterOrder,
                title = normalizeChapterTitle(fallbackTitle, chapterOrder),
                summary = "",
                keyConflict = "",
                charactersInvolved = "",
                endingHook = "",
                detailOutline = "",
                targetWords = 2500
            )
        val existingOutline = outlines.firstOrNull {
            it.novelId == novelId && it.type == "chapter_outline" && matchesChapterOrder(it.title, chapterOrder)
        }
        var currentChapter = parseStructuredChapterOutlineFromMaterial(existingOutline, chapterOrder, fallbackTitle, 2500)

        if (currentChapter.summary.isBlank()) {
            currentChapter = currentChapter.copy(
                summary = "围绕《${novel.title}》主线推进第 $chapterOrder 章冲突，并为后续章节抬高风险。"
            )
        }
        // A chapter that already has both a detail outline and an ending hook is returned without
        // any AI call or store update. A placeholder summary set above is not saved on this path.
        if (currentChapter.detailOutline.isNotBlank() && currentChapter.endingHook.isNotBlank()) {
            return currentChapter
        }

        val chapterOutlines = outlines
            .filter { it.novelId == novelId && it.type == "chapter_outline" }
            .mapIndexed { index, outline ->
                val chapterNo = extractChapterOrder(outline.title).takeIf { it > 0 } ?: (index + 1)
                parseStructuredChapterOutlineFromMaterial(outline, chapterNo, outline.title, currentChapter.targetWords)
            }.sortedBy { it.chapterNo }

        // This runs before the prompt string is built, so buildNovelMemory below is evaluated
        // after it.
        ensureFourDimArchiveForWriting(novelId, chapterOrder)
        val systemPrompt = "你是中文网文章节策划编辑。请先完善当前章细纲和尾钩，再交给正文写作，不要输出解释。"
        val userPrompt = """
                请基于当前作品资料，只完善当前章节的“细纲”和“章节尾钩”，暂时不要写正文。

                作品：${novel.title}
                题材：${novel.genre}
                当前章节：第 $chapterOrder 章
                当前标题：${normalizeChapterTitle(currentChapter.title, chapterOrder)}

                【长期记忆】
                ${buildNovelMemory(novelId, chapterOrder)}

                【分章摘要索引】
                ${buildOutlineIndex(chapterOutlines).ifBlank { "暂无章节索引，请围绕作品主线补全当前章节。" }}

                【当前章节摘要】
                ${currentChapter.summary}

                【当前章节核心冲突】
                ${currentChapter.keyConflict.ifBlank { "请基于摘要提炼核心冲突" }}

                【当前章节涉及角色】
                ${currentChapter.charactersInvolved.ifBlank { "请结合当前主线补全" }}

                【最近章节记忆】
                ${recentContext.ifBlank { "暂无已完成前文，本章将作为正式正文的起始章节。" }}

                请只输出当前这一章，严格使用下面格式：
                ${normalizeChapterTitle(currentChapter.title, chapterOrder)}
                - 本章摘要：${currentChapter.summary}
                - 核心冲突：优化后的核心冲突
                - 涉及角色：优化后的涉及角色
                - 目标字数：${currentChapter.targetWords}
                - 细纲：
                1. 第一条推进分点
                2. 第二条推进分点
                3. 第三条推进分点
                4. 第四条推进分点
                - 章节尾钩：一句话有效尾钩

                要求：
                1. 细纲必须紧贴当前摘要，不要偏离主线；
                2. 先补完可直接写正文的事件推进，再给出有效尾钩；
                3. 尾钩必须能直接承接下一章，避免空泛口号。
            """.trimIndent()

        val regenerated = requestAIText(systemPrompt, userPrompt)
        currentChapter = parseStructuredChapterDetailFromText(regenerated, currentChapter)
        // Validation runs before anything is stored, so a result that fails it is never upserted.
        validateGeneratedOutline(currentChapter, requireDetail = true, requireHook = true)

        // The chapter is upserted before the hooks sync, so the sync reads outlines after this
        // chapter's change.
        upsertChapterOutlineMaterial(novel, currentChapter, existingOutline)
        syncNovelHooksOutline(novel)
        return currentChapter
    }

    /**
     * FILL modes only generate what is blank. REGENERATE modes ignore existing content. Hook-only
     * modes never touch the detail outline.
     */
    private fun shouldGenerateDetail(mode: BatchOutlinePolishMode, chapter: StructuredChapterOutline): Boolean {
        return when (mode) {
            BatchOutlinePolishMode.FILL_DETAIL_ONLY -> chapter.detailOutline.isBlank()
            BatchOutlinePolishMode.REGENERATE_DETAIL_ONLY -> true
            BatchOutlinePolishMode.FILL_HOOK_ONLY, BatchOutlinePolishMode.REGENERATE_HOOK_ONLY -> false
            BatchOutlinePolishMode.FILL_MISSING_BOTH -> chapter.detailOutline.isBlank()
            BatchOutlinePolishMode.REGENERATE_BOTH -> true
        }
    }

    /**
     * Mirrors shouldGenerateDetail. FILL_MISSING_BOTH decides the hook independently of the detail
     * outline.
     */
    private fun shouldGenerateHook(mode: BatchOutlinePolishMode, chapter: StructuredChapterOutline): Boolean {
        return when (mode) {
            BatchOutlinePolishMode.FILL_DETAIL_ONLY, BatchOutlinePolishMode.REGENERATE_DETAIL_ONLY -> false
            BatchOutlinePolishMode.FILL_HOOK_ONLY -> chapter.endingHook.isBlank()
            BatchOutlinePolishMode.REGENERATE_HOOK_ONLY -> true
            BatchOutlinePolishMode.FILL_MISSING_BOTH -> chapter.endingHook.isBlank()
            BatchOutlinePolishMode.REGENERATE_BOTH -> true
        }
    }

    /**
     * Uses only earlier chapters with non-blank content from every volume, in ascending order,
     * capped by budgets for the configured model. The fallback text matches the one used in the
     * chapter prompt.
     */
    private fun buildRecentChapterContext(novelId: String, chapterOrder: Int): String {
        val novel = novels.firstOrNull { it.id == novelId } ?: return "暂无已完成前文，本章将作为正式正文的起始章节。"
        val budgets = memoryBudgets(aiConfig.model)
        return formatRecentFullTexts(
            novel.volumes.flatMap { it.chapters }
                .filter { it.order < chapterOrder && it.content.isNotBlank() }
                .sortedBy { it.order },
            budgets.recentFullTextChars,
            budgets.recentChapterLimit
        ).ifBlank { "暂无已完成前文，本章将作为正式正文的起始章节。" }
    }

}
