/*
 * Runs AI de-artifacting over one chapter or over a range of chapters. In a batch, each revision
 * is written straight into its chapter with updateChapterContent. A single chapter's revision is
 * only kept in aiDeartifactReview so it can be reviewed first. Status text tracks progress, and
 * the finally block clears the running flag, status and job before the result and onComplete get
 * the final message.
 */
package com.fendatra.novel

import java.util.concurrent.CancellationException

internal suspend fun AppViewModel.runAIDeartifact(
    normalizedEnd: Int,
    normalizedStart: Int,
    isBatch: Boolean,
    novelId: String,
    mode: AIDeartifactMode,
    extraRequirement: String,
    onComplete: (String?) -> Unit
) {
            var message: String? = null
            // The range is inclusive, so start 3 and end 5 give 3 chapters, and chapter 4 shows as
            // 2/3.
            val totalCount = normalizedEnd - normalizedStart + 1
            var processed = 0
            var skipped = 0
            try {
                if (isBatch) {
                    for (order in normalizedStart..normalizedEnd) {
                        aiDeartifactStatus =
                            "正在处理第 $order 章（${order - normalizedStart + 1}/$totalCount）"
                        val batchReview =
                            deartifactChapter(novelId, order, mode, extraRequirement)
                        // A null result counts as skipped, and the loop moves on to the next
                        // chapter.
                        if (batchReview == null) {
                            skipped++
                        } else {
                            updateChapterContent(
                                batchReview.novelId,
                                batchReview.chapterId,
                                batchReview.chapterTitle,
                                batchReview.revisedText
                            )
                            processed++
                        }
                    }
                    message =
                        "AI 去痕完成：已处理 $processed 章，跳过 $skipped 章。"
                } else {
                    aiDeartifactStatus = "正在处理第 $normalizedStart 章..."
                    val review =
                        deartifactChapter(novelId, normalizedStart, mode, extraRequirement)
                    if (review == null) {
                        message =
                            "第 $normalizedStart 章还没有正文，无法进行 AI 去痕。"
                    } else {
                        aiDeartifactReview = review
                        message =
                            "第 $normalizedStart 章去痕稿已生成，请审核后应用。"
                    }
                }
            } catch (error: CancellationException) {
                // The counts live outside the try, so a stopped batch still reports the chapters
                // handled before cancellation.
                message = if (isBatch) {
                    "已终止 AI 去痕：已处理 $processed 章，跳过 $skipped 章。"
                } else {
                    "已终止 AI 去痕。"
                }
            } catch (error: Throwable) {
                // The message stays null here, so aiDeartifactResult becomes empty and onComplete
                // receives null.
                showAIFailure(error.message ?: "AI 去痕失败，请稍后重试。")
            } finally {
            aiDeartifactRunning = false
        aiDeartifactStatus = ""
        aiDeartifactJob = null
            }
    aiDeartifactResult = message.orEmpty()
    onComplete(message)
}
