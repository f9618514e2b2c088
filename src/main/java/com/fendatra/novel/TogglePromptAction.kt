/*
 * Callback object that flips promptExpanded on each call, so two calls bring back the earlier
 * state.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class TogglePromptAction(private val promptExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        promptExpanded.value = !promptExpanded.value
    }
}
