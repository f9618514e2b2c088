package com.fendatra.novel

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Draws the chapter list's section header. It shows the title, the size of the given chapter list
 * and a new-chapter action that is remembered and built from the view model and novel.
 */
internal class ChapterListSectionHeader(
    private val chapters: List<Chapter>,
    private val vm: AppViewModel,
    private val novel: Novel,
    private val context: Context,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        ManageSectionHeader(
            title = "章节", count = chapters.size, themeMode = vm.themeMode,
            action = rememberChapterListNewChapterAction(vm, novel),
        )
    }
}
