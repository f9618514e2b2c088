/*
 * Shows the story-intro card in a lazy list item, using the view model's theme mode and editor
 * font size. Blank text is replaced by a fixed placeholder message, but only for display.
 */
package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
internal fun LazyItemScope.StoryIntroItem(
    storyIntro: String,
    vm: AppViewModel,
    editorState: MutableState<ContentEditorState?>
) {
    DetailContentCard(
        title = "\u6545\u4e8b\u7b80\u4ecb",
        summary = "\u6574\u672c\u4e66\u7684\u4e3b\u7ebf\u3001\u4e3b\u89d2\u76ee\u6807\u3001\u6574\u4f53\u8d70\u5411\u4e0e\u6838\u5fc3\u5356\u70b9",
        content = if (storyIntro.isBlank()) {
            "\u6682\u65e0\u6545\u4e8b\u7b80\u4ecb\uff0c\u70b9\u51fb\u7f16\u8f91\u6309\u94ae\u8865\u5145\u3002"
        } else {
            storyIntro
        },
        themeMode = vm.themeMode,
        accent = Color(0xFFFF7D00),
        fontSize = vm
            .profile
            .editorFontSize,
        onEdit = remember(storyIntro) {
            // Rebuilt only when storyIntro changes, so the action always carries the latest text.
            // The editor receives the raw value, never the placeholder.
            StoryIntroEditorAction(
                storyIntro,
                editorState
            )
        }
    )
}
