/*
 * Handles a tag tap by toggling the tag in one of two shared selection lists, picked by the
 * current tab.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class TagToggleAction(
    private val activeTab: MutableState<Int>,
    private val selectedBackground: MutableState<List<String>>,
    private val selectedCharacters: MutableState<List<String>>
) : (String) -> Unit {
    override fun invoke(tag: String) {
        // Tab 0 updates the background list, and any other value updates the characters list; the
        // new list from toggleTag is assigned back, so observers of that state see the change.
        if (activeTab.value == 0) {
            selectedBackground.value = toggleTag(selectedBackground.value, tag)
        } else {
            selectedCharacters.value = toggleTag(selectedCharacters.value, tag)
        }
    }
}
