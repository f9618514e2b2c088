/*
 * Feeds the shared ChapterPager bar for two kinds of paging: preview text split into pages, and a
 * chapter list split into pages of fixed size. Both turn a zero-based page index into one-based
 * labels and ranges. Both pass previous and next actions that write a new index into a
 * MutableState supplied by the caller.
 */
package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/**
 * Expects safePreviewPage to be a valid index of previewPages, since the list is indexed with it
 * directly. Example: pages of lengths 10 and 20 with safePreviewPage 1 give pageOffset 11, so the
 * bar shows characters 12 to 31 of the total.
 */
@Composable
internal fun LazyItemScope.ChapterPagerItem(
    previewPages: List<String>,
    safePreviewPage: Int,
    overallPreview: String,
    vm: AppViewModel,
    previewPageState: MutableState<Int>
) {
    // Characters before the current page, counting one separator after each page
    val pageOffset = previewPages
        .take(safePreviewPage)
        .sumOf { it.length + 1 }
    ChapterPager(
        pageNumber = safePreviewPage + 1,
        pageCount = previewPages.size,
        pageStart = pageOffset + 1,
        pageEnd = pageOffset + previewPages[safePreviewPage].length,
        totalLength = overallPreview.length,
        themeMode = vm.themeMode,
        onPrevious = remember(previewPageState, safePreviewPage) {
            // Remembered per page and state, so the same action is reused until the page changes;
            // onNext is built anew on every recomposition.
            PreviousPreviewPageAction(
                safePreviewPage,
                previewPageState
            )
        },
        onNext = NextPreviewPageAction(
            safePreviewPage,
            previewPages,
            previewPageState
        ),
        unitLabel = "\u5b57"
    )
}

internal class ChapterListPagerItem(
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
        // Example: page index 2, page size 20 and 45 chapters give start 41 and end min(45, 60) =
        // 45, so a short last page is capped at the chapter count.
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
