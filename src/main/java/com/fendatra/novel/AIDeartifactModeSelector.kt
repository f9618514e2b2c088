/*
 * Maps a chosen label back to its mode by matching labels; an unknown label leaves the current
 * selection unchanged.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

private class AIDeartifactModeSelector(
    private val selectedMode: MutableState<AIDeartifactMode>
) : (String) -> Unit {
    override fun invoke(label: String) {
        AIDeartifactMode.entries.firstOrNull { mode -> mode.label == label }?.let { mode ->
            selectedMode.value = mode
        }
    }
}
