/*
 * Fills a lazy row with one chip per agent name, and all chips share one selected-agent state.
 */
package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

class AgentRowContent(
    private val agents: List<String>,
    private val vm: AppViewModel,
    private val selectedAgent: MutableState<String>
) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) {
        val itemContent = AgentRowItem(agents, vm, selectedAgent)
        // The key is null, so items are keyed by position, and every content type comes out null.
        listScope.items(
            agents.size,
            null,
            AgentRowContentTypeLambda(AgentRowNullContentType, agents)
        ) { index -> itemContent(this, index) }
    }
}
