package com.fendatra.novel

import androidx.compose.runtime.MutableState

/**
 * Implements () -> Unit so an instance can be passed straight to a button's onClick.
 */
internal class SystemPromptResetAction(
    private val systemPrompt: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Overwrites any user edits with the built-in default, the same text that
        // SystemPromptSettingsContent shows as the input placeholder.
        systemPrompt.value = DEFAULT_GLOBAL_SYSTEM_PROMPT
    }
}
