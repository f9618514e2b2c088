/*
 * Renders one agent chip in a lazy row, and clicking it writes the agent's full name into the
 * shared state.
 */
package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AgentRowItem(
    private val items: List<String>,
    private val vm: AppViewModel,
    private val selectedAgent: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val agent = items[index]
        FilterChip(
            label = agent.substringBefore(" "),
            selected = selectedAgent.agentValue() == agent,
            themeMode = vm.themeMode,
            onClick = remember(agent) { SelectAgentAction(agent, selectedAgent) }
        )
    }
}

private inline fun MutableState<String>.agentValue(): String {
    return this.value
}
