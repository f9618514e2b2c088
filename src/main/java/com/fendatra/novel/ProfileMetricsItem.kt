/*
 * Lays out four profile statistics side by side in a lazy-list row, each a ProfileMetric built
 * from AppViewModel values with its own accent color.
 */
package com.fendatra.novel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ProfileMetricsItem(vm: AppViewModel) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each metric has weight 1f, so the four metrics split the row's width equally, and Top
        // alignment keeps them level when their heights differ.
        ProfileMetric("今日码字", vm.todayWrittenWords.toString(), Color(0xFF165DFF), vm.themeMode, Modifier.weight(1f))
        ProfileMetric("创作字数", formatTotalWords(vm.totalWrittenWords), Color(0xFF7B61FF), vm.themeMode, Modifier.weight(1f))
        // The count is the size of vm.novels.
        ProfileMetric("作品数量", "${vm.novels.size}本", Color(0xFF00B42A), vm.themeMode, Modifier.weight(1f))
        ProfileMetric("连续码字", "${vm.currentStreakDays}天", Color(0xFFFF7D00), vm.themeMode, Modifier.weight(1f))
    }
}
