/*
 * Renders the cancel label inside a row, coloured with the secondary text colour for the view
 * model's current theme mode.
 */
package com.fendatra.novel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LibraryNovelCardCancelText(
    private val vm: AppViewModel,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text("取消", color = AppColors.textSecondary(vm.themeMode))
    }
}
