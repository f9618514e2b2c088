/*
 * Sends edited text to the draft that belongs to the selected editor tab.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class EditorTabDraftWriter(
    private val editorTab: MutableIntState,
    private val summaryDraft: MutableState<String>,
    private val outlineDraft: MutableState<String>,
    private val hookDraft: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Tabs 1, 2 and 3 map to the summary, outline and hook drafts. Any other index, such as 0,
        // drops the value without storing it.
        when (editorTab.intValue) {
            1 -> summaryDraft.value = value
            2 -> outlineDraft.value = value
            3 -> hookDraft.value = value
        }
    }
}
