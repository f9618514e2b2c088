/*
 * Runs AI generation for a creative tool using the form's current values and writes the outcome
 * into the shared result state. The generating flag is switched on and off around the call inside
 * the launched coroutine. While the flag is true, another invoke returns early.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CreativeToolGenerateAction(
    private val viewModel: AppViewModel,
    private val scope: CoroutineScope,
    private val generating: MutableState<Boolean>,
    private val tool: CreativeToolType,
    private val primaryRequirement: MutableState<String>,
    private val direction: MutableState<String>,
    private val style: MutableState<String>,
    private val extraNote: MutableState<String>,
    private val result: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Repeat invocations while a run is in progress do nothing.
        if (generating.value) return
        // Nothing is launched unless the view model reports a configured API key.
        if (!viewModel.ensureApiKeyConfigured()) return
        scope.launch {
            generating.value = true
            var generated = ""
            try {
                // The requirement and the extra note are trimmed, while direction and style are
                // passed through unchanged.
                generated = viewModel.generateCreativeToolResult(
                    tool,
                    primaryRequirement.value.trim(),
                    direction.value,
                    style.value,
                    extraNote.value.trim(),
                )
            } catch (error: Throwable) {
                // Rethrowing lets coroutine cancellation propagate instead of being reported as an
                // AI failure, and the lines after the try are then skipped.
                if (error is CancellationException) throw error
                viewModel.showAIFailure(error.message ?: "生成失败，请稍后重试。")
            }
            // After a failure, generated is still the initial empty text, so any earlier result is
            // cleared.
            result.value = generated
            generating.value = false
        }
    }
}
