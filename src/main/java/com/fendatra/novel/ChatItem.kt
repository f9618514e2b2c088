package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatItem(
    private val items: List<AIChatMessage>,
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke(items: LazyItemScope, index: Int) {
        // This reads the captured list, because the scope parameter shadows items. The index must
        // be in range.
        val message = this.items[index]
        ChatBubble(vm = vm, message = message)
    }
}
