/*
 * Renders the item at an index as a novel card; any item that is not a Novel makes the cast throw.
 */
package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class LibraryScreenItemContent(
    private val items: List<Any>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        LibraryNovelCard(vm, items[index] as Novel)
    }
}
