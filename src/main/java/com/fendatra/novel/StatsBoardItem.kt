/*
 * Shows StatsBoard as a lazy-list item, passing the view model straight through.
 */
package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class StatsBoardItem(private val vm: AppViewModel) {
    @Composable
    fun LazyItemScope.Content() {
        StatsBoard(vm)
    }
}
