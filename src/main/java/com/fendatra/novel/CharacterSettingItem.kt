/*
 * Shows the character-setting card in a lazy list item, using the view model's theme mode and
 * editor font size. Blank text is replaced by a fixed placeholder message, but only for display.
 */
package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
internal fun LazyItemScope.CharacterSettingItem(
    characterSetting: String,
    vm: AppViewModel,
    editorState: MutableState<ContentEditorState?>
) {
    DetailContentCard(
        title = "\u4eba\u7269\u8bbe\u5b9a",
        summary = "\u4eba\u7269\u8eab\u4efd\u3001\u6027\u683c\u3001\u80cc\u666f\u3001\u76ee\u6807\u4e0e\u5173\u7cfb",
        content = if (characterSetting.isBlank()) {
            "\u6682\u65e0\u4eba\u7269\u8bbe\u5b9a\uff0c\u70b9\u51fb\u7f16\u8f91\u6309\u94ae\u8865\u5145\u3002"
        } else {
            characterSetting
        },
        themeMode = vm.themeMode,
        accent = Color(0xFF00B42A),
        fontSize = vm
            .profile
            .editorFontSize,
        onEdit = remember(characterSetting) {
            // Keyed on the text, so a new action holding the current value is made whenever it
            // changes. The editor gets the raw text, never the placeholder.
            CharacterSettingEditorAction(
                characterSetting,
                editorState
            )
        }
    )
}
