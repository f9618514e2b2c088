package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * safePreviewPage must be a valid index into previewPages, or the pageEnd lookup throws.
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
    // Positions are 1-based. For pages of length 10 and 20 at index 1, the offset is 11, so the
    // page runs from 12 to 31.
    ChapterPager(
        pageNumber = safePreviewPage + 1,
        pageCount = previewPages.size,
        pageStart = pageOffset + 1,
        pageEnd = pageOffset + previewPages[safePreviewPage].length,
        totalLength = overallPreview.length,
        themeMode = vm.themeMode,
        onPrevious = remember(previewPageState, safePreviewPage) {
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
