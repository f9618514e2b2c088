/*
 * Click handler that stores its fixed agent name in the shared selection state, and the chip whose
 * agent equals it then shows as selected.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class SelectAgentAction(
    private val agent: String,
    private val selectedAgent: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        selectedAgent.setSelectedAgent(agent)
    }
}

private inline fun MutableState<String>.setSelectedAgent(value: String) {
    this.value = value
}
