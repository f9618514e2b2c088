/*
 * Shows the worldview-setting card in a lazy list item, using the view model's theme mode and
 * editor font size. Blank text is replaced by a fixed placeholder message, but only for display.
 */
package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
internal fun LazyItemScope.WorldviewSettingItem(
    worldviewSetting: String,
    vm: AppViewModel,
    editorState: MutableState<ContentEditorState?>
) {
    DetailContentCard(
        title = "\u4e16\u754c\u89c2\u8bbe\u5b9a",
        summary = "\u4e16\u754c\u89c4\u5219\u3001\u52bf\u529b\u3001\u5730\u70b9\u4e0e\u65f6\u4ee3\u80cc\u666f",
        content = if (worldviewSetting.isBlank()) {
            "\u6682\u65e0\u4e16\u754c\u89c2\u8bbe\u5b9a\uff0c\u70b9\u51fb\u7f16\u8f91\u6309\u94ae\u8865\u5145\u3002"
        } else {
            worldviewSetting
        },
        themeMode = vm.themeMode,
        accent = Color(0xFF165DFF),
        fontSize = vm
            .profile
            .editorFontSize,
        onEdit = remember(worldviewSetting) {
            // Keyed on the text, so a new action holding the current value is made whenever it
            // changes. The editor gets the raw text, never the placeholder.
            WorldviewSettingEditorAction(
                worldviewSetting,
                editorState
            )
        }
    )
}
