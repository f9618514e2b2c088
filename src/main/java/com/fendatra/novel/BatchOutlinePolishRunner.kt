/*
 * Runs a polish mode over each chapter in an inclusive range, updating a progress string, counting
 * successes and skips, then syncing the novel's hook outline. The finally block clears the
 * running, status and job state, and the summary (or null) reaches onComplete on the main thread.
 */
package com.fendatra.novel

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.runBatchOutlinePolish(
    normalizedStart: Int,
    normalizedEnd: Int,
    novelId: String,
    mode: BatchOutlinePolishMode,
    onComplete: (String?) -> Unit,
) {
    var completeMessage: String? = null
    var processed = 0
    var skipped = 0
    try {
        // The range is inclusive, so start 3 and end 5 give 3 chapters, shown as 1/3 through 3/3.
        var totalChapters = normalizedEnd - normalizedStart + 1

        for (chapterNo in normalizedStart..normalizedEnd) {
            batchOutlinePolishStatus = "正在处理第 $chapterNo 章（${chapterNo - normalizedStart + 1}/$totalChapters）"
            val ok = polishChapterOutlineByMode(
                novelId = novelId,
                chapterOrder = chapterNo,
                mode = mode,
            )
            // A false result counts as a skip and does not stop the loop.
            if (ok) processed += 1 else skipped += 1
        }
        novels.find { it.id == novelId }?.let { syncNovelHooksOutline(it) }
        completeMessage = "批量完善完成：已处理 $processed 章，跳过 $skipped 章。"
    } catch (e: CancellationException) {
        // A stopped batch still reports how far it got.
        completeMessage = "已终止批量写细纲：已处理 $processed 章，跳过 $skipped 章。"
    } catch (e: Throwable) {
        // Other failures leave completeMessage null, so onComplete gets null after the failure is
        // shown.
        showAIFailure(e.message ?: "批量完善失败，请稍后重试。")
    } finally {
        batchOutlinePolishRunning = false
        batchOutlinePolishStatus = ""
        batchOutlinePolishJob = null
    }
    // Toasts need the main thread; NonCancellable lets a stopped run still report.
    withContext(NonCancellable + Dispatchers.Main) { onComplete(completeMessage) }
}
