/*
 * Generates chapter bodies for an inclusive range of chapter orders. Chapters with non-blank
 * content are skipped, and writeChapterContentFromPreparedOutline runs for the rest. Progress goes
 * to batchChapterWriteStatus and the memory log. The finally block resets the running flag, status
 * and job, and then onComplete receives the final message, which is null after a non-cancellation
 * error.
 */
package com.fendatra.novel

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.runBatchChapterWrite(
    normalizedStart: Int,
    normalizedEnd: Int,
    novelId: String,
    onComplete: (String?) -> Unit
) {
            var message: String? = null
            var generatedCount = 0
            var skippedCount = 0
            try {
                val totalCount = normalizedEnd - normalizedStart + 1
                for (order in normalizedStart..normalizedEnd) {
                    // The novel is looked up again for each order, so the check reads the current
                    // novels list rather than a snapshot taken at the start.
                    val currentNovel = novels.firstOrNull { it.id == novelId }
                    val existingChapter = currentNovel?.volumes
                        ?.flatMap { it.chapters }
                        ?.firstOrNull { it.order == order }
                    // A chapter that is missing or has blank content gets generated, and only
                    // existing non-blank text is left alone.
                    if (existingChapter != null && existingChapter.content.isNotBlank()) {
                        skippedCount++
                        appendBatchChapterMemoryLog("· 第 $order 章已有正文，跳过记忆加载。")
                        continue
                    }
                    batchChapterWriteStatus =
                        "正在生成第 $order 章正文（${order - normalizedStart + 1}/$totalCount）"
                    appendBatchChapterMemoryLog("\n========== 第 $order 章 ==========")
                    writeChapterContentFromPreparedOutline(novelId, order)
                    generatedCount++
                }
                message =
                    "批量写章节完成：已生成 $generatedCount 章，跳过 $skippedCount 章。"
            } catch (error: CancellationException) {
                // The counts survive cancellation, so a stopped run reports how far it got.
                message = "已终止批量写作：已生成 $generatedCount 章，跳过 $skippedCount 章。"
            } catch (error: Throwable) {
                showAIFailure(error.message ?: "批量写章节失败，请稍后重试。")
            } finally {
            batchChapterWriteRunning = false
        batchChapterWriteStatus = ""
        batchChapterWriteJob = null
            }
    // Toasts need the main thread; NonCancellable lets a stopped run still report.
    withContext(NonCancellable + Dispatchers.Main) { onComplete(message) }
}
