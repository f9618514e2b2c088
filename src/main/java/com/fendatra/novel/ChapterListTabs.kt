/*
 * Shows a segmented tab bar whose selected index lives in the caller's MutableState. The bar uses
 * the view model's theme mode.
 */
package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.ChapterListTabs(
    vm: AppViewModel,
    tabItems: List<String>,
    contentTabState: MutableState<Int>,
) {
    // Delegating to contentTabState means a tap writes the new index straight back to the caller's
    // state, which then recomposes this bar.
    var contentTab by contentTabState
    SegmentedTabs(
        items = tabItems,
        selectedIndex = contentTab,
        onSelectedChange = { contentTab = it },
        themeMode = vm.themeMode,
        fontSize = 13.sp,
        itemWidth = 104.dp,
    )
}
