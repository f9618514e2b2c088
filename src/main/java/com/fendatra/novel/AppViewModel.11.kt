package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val aiClient = AIClient()

    private var batchOutlinePolishJob: Job? = null
    private var batchChapterWriteJob: Job? = null
    private var expandContinueJob: Job? = null

    fun startBatchOutlinePolishInViewModelScope(
        novelId: String, startChapter: Int, endChapter: Int, mode: BatchOutlinePolishMode, onComplete: (String?) -> Unit,
    ) {
        val novel = novels.firstOrNull { it.id == novelId } ?: return onComplete("未找到当前作品。")
        if (!ensureApiKeyConfigured()) return onComplete(null)
        // The range is bounded by the highest existing chapter order, falling back to the planned
        // count (at least 1) when the novel has no chapters.
        val maxChapter = novel.volumes.flatMap { it.chapters }.maxOfOrNull { it.order }
            ?: novel.plannedChapters.coerceAtLeast(1)
        val safeStart = startChapter.coerceIn(1, maxChapter)
        // The end is clamped to be at least the start. For example, start 0 and end 500 with 120
        // chapters gives 1..120.
        val safeEnd = endChapter.coerceIn(safeStart, maxChapter)
        batchOutlinePolishRunning = true
        batchOutlinePolishStatus = "准备开始批量写细纲..."
        // Cancelling the previous job first means only one outline-polish batch runs at a time.
        batchOutlinePolishJob?.cancel()
        batchOutlinePolishJob = viewModelScope.launch(Dispatchers.Default) {
            runBatchOutlinePolish(safeStart, safeEnd, novelId, mode, onComplete)
        }
    }

    fun stopBatchOutlinePolish() {
        batchOutlinePolishJob?.cancel()
    }

    private fun appendBatchChapterMemoryLog(text: String) {
        // The log keeps only its last 6000 characters, so the oldest lines drop off during long
        // batches.
        batchChapterWriteMemoryLog = (if (batchChapterWriteMemoryLog.isBlank()) text else batchChapterWriteMemoryLog + "\n" + text).takeLast(6000)
    }

    private suspend fun writeChapterContentFromPreparedOutline(novelId: String, chapterOrder: Int): String {
        val novel = novels.firstOrNull { it.id == novelId } ?: error("未找到当前作品。")
        val outline = parseChapterOutlineByOrder(novelId, chapterOrder)
        val chapter = findOrCreateChapterDraft(novelId, chapterOrder, outline.title) ?: error("无法创建第 $chapterOrder 章草稿。")
        // Creating the draft may have replaced the novel instance, so prefer the latest one.
        val currentNovel = novels.firstOrNull { it.id == novelId } ?: novel
        appendBatchChapterMemoryLog("→ 正在补建并加载第 $chapterOrder 章记忆档案（${aiConfig.memoryMode}）...")
        ensureFourDimArchiveForWriting(novelId, chapterOrder)
        val memory = buildNovelMemory(novelId, chapterOrder)
        val loadLog = buildMemoryLoadLog(novelId, chapter)
        // The injected memory size counts non-whitespace characters only.
        appendBatchChapterMemoryLog(loadLog + "\n- 长期记忆实际注入：${memory.count { !it.isWhitespace() }}字")
        recordAIUsage()
        val fullText = StringBuilder()
        var lastFlush = 0L
        batchChapterWriteStreamText = ""
        val result = aiClient.completeStreamingDetailed(
            config = aiConfig,
            systemPrompt = "你是专业中文网文连载写手。请根据长期记忆、总纲、章节大纲和已写章节，直接输出可以发布的小说正文，不要解释。",
            userPrompt = """
                作品：${currentNovel.title}
                题材：${currentNovel.genre}
                章节序号：第 $chapterOrder 章
                章节标题：${outline.title}

                ${buildMemoryModePromptSection(novelId)}

                【长期记忆】
                $memory

                【本章摘要】
                ${outline.summary.ifBlank { "请围绕当前主线推进本章核心事件。" }}

                【本章细纲】
                ${outline.detailOutline.ifBlank { "暂无细纲，请依据本章摘要和上下文自行展开剧情。" }}

                【章节尾钩目标】
                ${outline.endingHook.ifBlank { "暂无指定尾钩，请在结尾自然留一个推动下一章的悬念。" }}

                写作要求：
                1. 直接输出正文，字数控制在 1200-1800 字；
                2. 延续人物关系与世界规则，不能跳设定；
                3. 开头迅速进入冲突，中段推进目标，结尾必须留下尾钩；
                4. 有细纲时充分利用细纲，没有细纲时围绕本章摘要展开，不要把大纲原样复述成提纲。
            """.trimIndent(),
            onDelta = { chunk ->
                fullText.append(chunk)
                val now = System.currentTimeMillis()
                if (now - lastFlush >= 220L) {
                    // Throttles UI updates to at most one every 220 ms and shows only the last
                    // 12000 characters, while fullText keeps the whole chapter for saving.
                    batchChapterWriteStreamText = fullText.toString().takeLast(12000)
                    lastFlush = now
                }
            },
        )
        val content = result.requireContent()
        val (finalContent, actualSummary) = splitActualSummary(content)
        updateChapterContent(novelId, chapter.id, outline.title,
            finalContent, actualSummary.ifBlank { null }
        )
        // The chapter is archived only after its content has been saved.
        archiveFourDimChapter(novelId, chapterOrder, outline.title, finalContent)
        return outline.title
    }

    fun startBatchChapterWriteInViewModelScope(novelId: String, startChapter: Int, endChapter: Int, onComplete: (String) -> Unit) {
        val novel = novels.firstOrNull { it.id == novelId } ?: return onComplete("未找到当前作品。")
        // Without an API key, this returns without calling onComplete.
        if (!ensureApiKeyConfigured()) return
        val total = novel.volumes.flatMap { it.chapters }.maxOfOrNull { it.order } ?: 0
        // Unlike outline polishing, this range may reach planned chapters that don't exist yet,
        // because drafts are created while writing.
        val maxChapter = maxOf(total, novel.plannedChapters.coerceAtLeast(1))
        val safeStart = startChapter.coerceIn(1, maxChapter)
        val safeEnd = endChapter.coerceIn(safeStart, maxChapter)
        batchChapterWriteRunning = true
        batchChapterWriteStatus = "准备开始批量写章节..."
        batchChapterWriteStreamText = ""
        batchChapterWriteMemoryLog = ""
        batchChapterWriteJob?.cancel()
        batchChapterWriteJob = viewModelScope.launch(Dispatchers.Default) {
            runBatchChapterWrite(safeStart, safeEnd, novelId, onComplete)
        }
    }

    fun stopBatchChapterWrite() {
        batchChapterWriteJob?.cancel()
    }

    fun startExpandContinueInViewModelScope(
        novelId: String, chapterCount: Int, targetWords: Int, requirement: String, onComplete: (String) -> Unit,
    ) {
        val novel = novels.firstOrNull { it.id == novelId } ?: return onComplete("未找到当前作品。")
        if (!ensureApiKeyConfigured()) return
        val maxOrder = novel.volumes.flatMap { it.chapters }.maxOfOrNull { it.order } ?: 0
        val startOrder = maxOrder + 1
        if (startOrder > 999) return onComplete("单部作品最多支持 999 章，已达到上限。")
        
        // 确保结束章节号不会超过 999
        val actualChapterCount = chapterCount.coerceIn(1, 50)
        val requestedEndOrder = startOrder + actualChapterCount - 1
        // The end order never passes 999. For example, the last chapter 980 plus 50 requested
        // gives 981..999.
        val endOrder = minOf(requestedEndOrder, 999)
        
        val safeTarget = targetWords.coerceIn(300, 10000)
        expandContinueRunning = true
        expandContinueStatus = "准备开始续写..."
        expandContinueJob?.cancel()
        expandContinueJob = viewModelScope.launch(Dispatchers.Default) {
            try { runExpandContinue(startOrder, endOrder, novelId, safeTarget, requirement, onComplete) }
            catch (e: Throwable) {
                // Cancellation reports a stop through onComplete; other failures only update the
                // status text.
                expandContinueStatus = if (e is kotlinx.coroutines.CancellationException) "续写已中断。" else "续写失败：${e.message.orEmpty()}"
                if (e is kotlinx.coroutines.CancellationException) onComplete("续写已停止。${e.message.orEmpty()}")
            } finally { expandContinueRunning = false }
        }
    }

    fun stopExpandContinue() { expandContinueJob?.cancel() }
}
