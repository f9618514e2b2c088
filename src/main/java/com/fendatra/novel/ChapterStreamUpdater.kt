/*
 * The buffer and timestamp are shared by reference with the caller, so both keep their values
 * across calls.
 */
package com.fendatra.novel

import kotlin.jvm.internal.Ref

/** 追加流式文本，并最多每 200 毫秒把当前缓冲内容推送到界面一次。 */
internal class ChapterStreamUpdater(
    private val streamBuffer: StringBuilder,
    private val lastStreamUiNs: Ref.LongRef,
    private val model: AppViewModel
) {
    suspend operator fun invoke(text: String) {
        streamBuffer.append(text)
        val now = System.nanoTime()
        // 200_000_000 ns is 200 ms; text that arrives inside that window stays buffered until a
        // later call passes this check.
        if (now - lastStreamUiNs.element >= 200_000_000L) {
            lastStreamUiNs.element = now
            model.batchChapterWriteStreamText = streamBuffer.toString()
        }
    }
}
