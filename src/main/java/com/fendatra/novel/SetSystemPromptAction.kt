/*
 * Callback object that writes each edit of the system prompt text into the shared systemPrompt
 * state.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class SetSystemPromptAction(private val systemPrompt: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        systemPrompt.value = value
    }
}
