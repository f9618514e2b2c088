/*
 * Closes the AI assistant dialog as a no-argument callback and leaves the typed requirement as it
 * is.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

/** 关闭 AI 助手弹窗 */
internal class AiAssistantDismissAction(
    private val showAiAssistantDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAiAssistantDialog.value = false
    }
}
