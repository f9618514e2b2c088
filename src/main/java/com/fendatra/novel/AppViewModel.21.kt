package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var aiClient: AIClient

    // Looks up the novel, its first volume, the chapter and its outline material,
    // prepares the outline and long-term memory off the main thread, then streams
    // the chapter body from the AI client.
    suspend fun streamChapterContent(
        novelId: String,
        chapterId: String,
        chapterTitle: String,
        currentContent: String,
        extraRequirement: String,
        rewriteMode: Boolean,
        onChunk: suspend (String) -> Unit
    ): String {
        // An empty string means no matching novel, volume or chapter was found; nothing is
        // requested and no usage is recorded.
        val novel = novels.firstOrNull { it.id == novelId } ?: return ""
        // Only the first volume is searched, so a chapter in any later volume also returns an
        // empty string.
        val volume = novel.volumes.firstOrNull() ?: return ""
        val chapter = volume.chapters.firstOrNull { it.id == chapterId } ?: return ""
        val chapterOrder = chapter.order
        // The first outline of type "chapter_outline" whose title matches this chapter's order
        // wins; any later matches are ignored.
        val outlineDraft = outlines.firstOrNull { it.novelId == novelId && it.type == "chapter_outline" && matchesChapterOrder(it.title, chapterOrder) }
        // A matching outline overrides the caller's chapterTitle; its content is used, or its
        // title when the content is blank.
        val normalizedChapterTitle = if (outlineDraft != null) {
            val sourceTitle = outlineDraft.content.ifBlank { outlineDraft.title }
            normalizeChapterTitle(extractChapterTitle(sourceTitle), chapterOrder)
        } else {
            normalizeChapterTitle(chapterTitle.ifBlank { chapter.title }, chapterOrder)
        }
        val memory = withContext(Dispatchers.Default) {
            val memoryBudget = memoryBudgets(aiConfig.model)
            // Only earlier chapters with non-blank content count, sorted by order and capped by
            // the model's character and chapter budgets; when none remain, the fixed fallback text
            // is used.
            val recentContent = volume.chapters
                .filter { it.order < chapterOrder && it.content.isNotBlank() }
                .sortedBy { it.order }
                .formatRecentFullTexts(memoryBudget.recentFullTextChars, memoryBudget.recentChapterLimit)
                .ifBlank { "\u6682\u65e0\u5df2\u5b8c\u6210\u524d\u6587\uff0c\u672c\u7ae0\u5c06\u4f5c\u4e3a\u6b63\u5f0f\u6b63\u6587\u7684\u8d77\u59cb\u7ae0\u8282\u3002" }
            val structuredOutline = ensureChapterOutlineReadyForWriting(
                novelId = novelId,
                chapterOrder = chapterOrder,
                fallbackTitle = normalizedChapterTitle,
                recentContext = recentContent
            )
            // Both ensure steps run before buildNovelMemory, on the Default dispatcher.
            ensureFourDimArchiveForWriting(novelId, chapterOrder)
            structuredOutline to buildNovelMemory(novelId, chapterOrder)
        }
        val structuredOutline = memory.first
        val finalMemory = memory.second
        // The prompt uses the structured outline's title, with normalizedChapterTitle passed in
        // only as its fallback.
        val outlineSummary = structuredOutline.summary
        val outlineDetail = structuredOutline.detailOutline
        val endingHook = structuredOutline.endingHook

        // Usage is recorded before the request, so it counts even if the stream fails.
        recordAIUsage()
        // Blank outline parts and blank current content are replaced by fixed instructions. The
        // extra requirement block is dropped when blank, and rewriteMode switches items 1 and 3.
        return aiClient.completeStreamingDetailed(
            config = aiConfig,
            systemPrompt = "\u4f60\u662f\u4e13\u4e1a\u957f\u7bc7\u5c0f\u8bf4\u4f5c\u5bb6\uff0c\u4f9d\u636e\u56db\u7ef4\u8bb0\u5fc6\u4fdd\u6301\u8bbe\u5b9a\u3001\u72b6\u6001\u3001\u4f0f\u7b14\u548c\u6587\u98ce\u8fde\u7eed\u3002\u4e0d\u8981\u89e3\u91ca\uff0c\u4e0d\u8981\u5206\u70b9\uff0c\u6b63\u6587\u5fc5\u987b\u81ea\u7136\u5206\u6bb5\uff0c\u4fdd\u6301\u9002\u5408\u624b\u673a\u9605\u8bfb\u7684\u7f51\u6587\u6392\u7248\u3002",
            userPrompt = """
                    作品：${novel.title}
                    题材：${novel.genre}
                    当前章节：${structuredOutline.title}

                    【长期记忆】
                    $finalMemory

                    【本章摘要】
                    ${outlineSummary.ifBlank { "\u8bf7\u6839\u636e\u5f53\u524d\u4e3b\u7ebf\u8865\u8db3\u672c\u7ae0\u63a8\u8fdb\u76ee\u6807\u3002" }}

                    【本章细纲】
                    ${outlineDetail.ifBlank { "\u8bf7\u5ef6\u7eed\u5df2\u5199\u5185\u5bb9\uff0c\u81ea\u884c\u8865\u8db3\u672c\u7ae0\u5267\u60c5\u63a8\u8fdb\u4e0e\u5c3e\u94a9\u3002" }}

                    【章节尾钩目标】
                    ${endingHook.ifBlank { "\u7ed3\u5c3e\u629b\u51fa\u65b0\u7684\u5371\u673a\u3001\u53cd\u8f6c\u6216\u771f\u76f8\u788e\u7247\u3002" }}

                    【当前章节已有正文】
                    ${currentContent.ifBlank { "\u6682\u65e0\u6b63\u6587\uff0c\u8bf7\u76f4\u63a5\u751f\u6210\u672c\u7ae0\u5b8c\u6574\u5185\u5bb9\u3002" }}

                    ${if (extraRequirement.isBlank()) "" else "\u3010\u7528\u6237\u8865\u5145\u5199\u4f5c\u8981\u6c42\u3011\n$extraRequirement"}

                    写作要求：
                    1. ${if (rewriteMode) "\u76f4\u63a5\u8f93\u51fa\u91cd\u65b0\u751f\u6210\u540e\u7684\u5b8c\u6574\u6b63\u6587\u5185\u5bb9\uff1b" else "\u76f4\u63a5\u8f93\u51fa\u6b63\u6587\u5185\u5bb9\uff1b"}
                    2. 保持中文网文节奏，尽快进入冲突；
                    3. ${if (rewriteMode) "\u5982\u679c\u5df2\u6709\u6b63\u6587\uff0c\u8bf7\u5403\u900f\u5df2\u6709\u5267\u60c5\u4fe1\u606f\u540e\u91cd\u65b0\u7ec4\u7ec7\u8868\u8fbe\uff0c\u4e0d\u8981\u53ea\u505a\u5c40\u90e8\u6539\u5199\uff1b" else "\u5982\u679c\u5f53\u524d\u7ae0\u8282\u5df2\u6709\u5185\u5bb9\uff0c\u8bf7\u987a\u7740\u73b0\u6709\u8349\u7a3f\u7ee7\u7eed\u5199\uff0c\u4e0d\u8981\u91cd\u590d\u524d\u6587\uff1b"}
                    4. 正文要按网文习惯自然分段，每 1-3 句话一段，动作、对白、心理活动、场景切换时主动换段；
                    5. 单段不要过长，尽量保持手机阅读舒适；
                    6. 结尾保留明显尾钩；
                    7. 优先吃透本章摘要和细纲，再展开成正文，不要把章纲直接照抄出来；
                    8. ${if (extraRequirement.isBlank()) "\u4fdd\u6301\u4eba\u7269\u3001\u8bbe\u5b9a\u4e0e\u4e3b\u7ebf\u63a8\u8fdb\u4e00\u81f4\u3002" else "\u91cd\u70b9\u6ee1\u8db3\u201c\u7528\u6237\u8865\u5145\u5199\u4f5c\u8981\u6c42\u201d\uff0c\u4f46\u4e0d\u8981\u504f\u79bb\u672c\u7ae0\u4e3b\u7ebf\u4e0e\u65e2\u6709\u8bbe\u5b9a\u3002"}
                """.trimIndent(),
            onChunk = { chunk -> onChunk(chunk) }
        ).requireContent()
    }
}
