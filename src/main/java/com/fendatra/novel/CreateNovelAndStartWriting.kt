/*
 * Runs novel creation and passes the new novel id, or null after a reported failure, to
 * onComplete.
 */
package com.fendatra.novel

import java.util.concurrent.CancellationException

internal suspend fun AppViewModel.runCreateNovelAndStartWriting(
    title: String,
    genre: String,
    summary: String,
    worldview: String,
    cover: CoverPreset,
    plannedChapters: Int,
    characterProfile: String,
    onComplete: (String?) -> Unit,
) {
    val novelId = runCatching {
        createNovelAndStartWriting(title, genre, summary, worldview, cover, plannedChapters, characterProfile)
    }.getOrElse {
        // Cancellation is rethrown, so it is neither shown as an AI failure nor followed by an
        // onComplete call.
        if (it is CancellationException) throw it
        // Without an exception message, a generic retry notice is shown instead.
        showAIFailure(it.message ?: "AI 写作失败，请稍后重试。")
        null
    }
    onComplete(novelId)
}
