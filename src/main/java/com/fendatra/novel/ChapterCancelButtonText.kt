/*
 * Renders the cancel label for a button row, coloured with the secondary text colour of the view
 * model's current theme.
 */
package com.fendatra.novel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ChapterCancelButtonText(
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("取消", color = AppColors.textSecondary(vm.themeMode))
    }
}
