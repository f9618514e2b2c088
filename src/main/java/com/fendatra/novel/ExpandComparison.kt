/*
 * Asks the view model for an "expand" rewrite of the selected text and stores the result for
 * comparison. Cancellation is rethrown, and any other failure is shown as an AI failure.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun requestExpandComparison(
    vm: AppViewModel,
    selectedText: String,
    compareResult: MutableState<String?>,
) {
    runCatching { vm.rewriteText("expand", selectedText) }
        .onSuccess { compareResult.value = it }
        .onFailure { error ->
            if (error is CancellationException) throw error
            // Uses a fixed fallback text when the error has no message.
            vm.showAIFailure(error.message ?: "AI 改写失败，请稍后重试。")
        }
}
