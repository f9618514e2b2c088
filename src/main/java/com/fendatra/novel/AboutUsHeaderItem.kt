/*
 * Draws the About Us page's header bar as a lazy list item, with a back button and a theme toggle,
 * each wired to a small handler object over the view model.
 */
package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class AboutUsHeaderItem(
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        HeaderBar(
            title = "关于我们",
            showBack = true,
            onBack = AboutUsBackAction(vm),
            themeMode = vm.themeMode,
            onToggleTheme = AboutUsThemeAction(vm)
        )
    }
}
