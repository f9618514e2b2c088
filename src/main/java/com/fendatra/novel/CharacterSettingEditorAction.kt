/*
 * Click handler that opens the content editor on the character setting by storing a
 * CHARACTER_SETTING editor state with the text captured at construction.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class CharacterSettingEditorAction(
    private val characterSetting: String,
    private val editorState: MutableState<ContentEditorState?>
) : () -> Unit {
    override fun invoke() {
        editorState.value = ContentEditorState(
            kind = ContentEditorKind.CHARACTER_SETTING,
            content = characterSetting
        )
    }
}
