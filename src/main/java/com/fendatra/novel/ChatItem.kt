/*
 * Renders the chat message at a given list index as a bubble and passes the view model along to
 * it.
 */
package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatItem(
    private val items: List<AIChatMessage>,
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be in range.
        val message = items[index]
        ChatBubble(vm = vm, message = message)
    }
}
