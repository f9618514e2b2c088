/*
 * Asks the model to condense the selected text and stores the result in compareResult, or reports
 * any failure through showAIFailure.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.condenseSelection(
    model: AppViewModel,
    selectedText: String,
    compareResult: MutableState<String?>,
) {
    runCatching {
        model.rewriteText("condense", selectedText)
    }.onSuccess { result ->
        compareResult.value = result
    }.onFailure {
        // Cancellation is rethrown, so a cancelled coroutine stops instead of showing an AI
        // failure message.
        if (it is CancellationException) throw it
        model.showAIFailure(it.message ?: "AI 改写失败，请稍后重试。")
    }
}
