/*
 * Click handler that replaces the shared input text with its suggestion prompt and overwrites
 * anything already typed.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class SuggestionClickAction(
    private val prompt: String,
    private val inputState: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        inputState.setInputText(prompt)
    }
}

private inline fun MutableState<String>.setInputText(value: String) {
    this.value = value
}
