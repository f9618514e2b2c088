/*
 * Shows the details header as a lazy-list item, passing view-model callbacks for back navigation
 * and theme toggling.
 */
package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class NovelDetailHeader(
    private val vm: AppViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() = HeaderBar("作品详情", true, vm::backToMain, vm.themeMode, vm::toggleTheme)
}
