package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Shows the chapter tab's empty-state card, which says there are no chapters yet and points to the
 * create buttons, styled for the view model's theme.
 */
internal class ChapterEmptyTab(
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        EmptyTabCard(
            title = "还没有章节",
            body = "点击右上角或右下角按钮创建第一章。",
            themeMode = vm.themeMode,
        )
    }
}
