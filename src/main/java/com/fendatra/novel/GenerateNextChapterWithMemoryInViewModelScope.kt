/*
 * Runs generateNextChapterWithMemory for a novel, then passes its result, or null after a failure,
 * to onComplete on the main dispatcher.
 */
package com.fendatra.novel

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.runGenerateNextChapterWithMemory(
    novelId: String,
    onComplete: (String?) -> Unit
) {
    var generatedChapter: String? = null
    runCatching { generateNextChapterWithMemory(novelId) }
        .onSuccess { generatedChapter = it }
        .onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // Uses fixed text when the exception carries no message.
            showAIFailure(throwable.message ?: "生成章节失败，请稍后重试。")
        }
    withContext(Dispatchers.Main) { onComplete(generatedChapter) }
}
