/*
 * Renders one lazy-list chapter row by index, with a click action bound to the view model and
 * book.
 */
package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class NovelDetailChapterItem(
    private val items: List<Any?>,
    private val vm: AppViewModel,
    private val book: BookstoreItem
)
{
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int)
    {
        // The cast throws if the entry at index is not a SampleChapter.
        val ch = items[index] as SampleChapter
        ListTileCard(ch.title, "免费试读", vm.themeMode, NovelDetailChapterClick(vm, book))
    }
}
