/*
 * Runs an expand-and-continue pass over an inclusive chapter range. For each chapter it generates
 * an outline, finds or creates a draft, and saves the outline title, with progress shown on the
 * main dispatcher. The finally block resets UI state before onComplete receives the message. A
 * null message means failure was already shown, including the IllegalStateException thrown when a
 * draft can't be created.
 */
package com.fendatra.novel

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.runExpandContinue(
    novelId: String,
    normalizedStart: Int,
    normalizedEnd: Int,
    wordsPerChapter: Int,
    requirement: String,
    onComplete: (String?) -> Unit,
) {
    // The range is inclusive, so start 3 and end 5 gives a total of 3.
    val total = normalizedEnd - normalizedStart + 1
    var done = 0

    val message: String? = try {
        for (chapterNo in normalizedStart..normalizedEnd) {
            // Cancellation is checked before each chapter, so a cancelled run stops between
            // chapters with done intact.
            coroutineContext.ensureActive()
            withContext(Dispatchers.Main) { showExpandContinueProgress(chapterNo, normalizedStart, total) }
            val outline = generateContinuationOutline(novelId, chapterNo, wordsPerChapter, requirement)
            val chapter = findOrCreateChapterDraft(novelId, chapterNo, outline.title)
                ?: error("无法创建第 $chapterNo 章草稿：章节编号不连续，请先检查是否有章节被删除。")
            updateChapterContent(novelId, chapter.id, outline.title, chapter.content)
            done += 1
        }
        "续写完成：已生成 $done 章摘要、细纲与钩子，可用「写章节」批量补正文。"
    } catch (cancelled: CancellationException) {
        // Cancellation is reported as partial progress instead of being propagated.
        "已终止续写：已处理 $done 章。"
    } catch (error: Throwable) {
        withContext(NonCancellable + Dispatchers.Main) { showExpandContinueFailure(error) }
        null
    } finally {
        // NonCancellable lets cleanup and the callback below still run after cancellation.
        withContext(NonCancellable + Dispatchers.Main) { finishExpandContinue() }
    }
    withContext(NonCancellable + Dispatchers.Main) { onComplete(message) }
}
