package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Both pager callbacks capture safeChapterPage when this item is built, so they step from the page
 * as it was then drawn.
 */
private class ChapterPagerItem(
    private val safeChapterPage: Int,
    private val chapterTotalPages: Int,
    private val chapterPageSize: Int,
    private val chapters: List<Chapter>,
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
    private val chapterPage: MutableState<Int>,
    private val listState: LazyListState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Pages are zero-based here but shown one-based. Example: with page size 20 and 45
        // chapters, page 1 shows 21–40 and page 2 shows 41–45, because endIndex is capped at the
        // list size.
        ChapterPager(
            currentPage = safeChapterPage + 1,
            totalPages = chapterTotalPages,
            startIndex = safeChapterPage * chapterPageSize + 1,
            endIndex = minOf(chapters.size, (safeChapterPage + 1) * chapterPageSize),
            total = chapters.size,
            themeMode = vm.themeMode,
            onPrevious = ChapterPagePrevious(
                safeChapterPage = safeChapterPage,
                chapterTotalPages = chapterTotalPages,
                scope = scope,
                chapterPage = chapterPage,
                listState = listState,
            ),
            onNext = ChapterPageNext(
                safeChapterPage = safeChapterPage,
                chapterTotalPages = chapterTotalPages,
                scope = scope,
                chapterPage = chapterPage,
                listState = listState,
            ),
        )
    }
}
