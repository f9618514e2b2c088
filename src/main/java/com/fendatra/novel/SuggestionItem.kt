/*
 * Renders one suggestion as a chip that is never shown as selected, and clicking it copies the
 * suggestion into the shared input state.
 */
package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SuggestionItem(
    private val items: List<String>,
    private val vm: AppViewModel,
    private val inputState: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val suggestion = items[index]
        FilterChip(
            label = "\uD83D\uDCA1 " + suggestion,
            selected = false,
            themeMode = vm.themeMode,
            onClick = remember(suggestion) { SuggestionClickAction(suggestion, inputState) }
        )
    }
}
