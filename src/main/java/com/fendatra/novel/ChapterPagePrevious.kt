/*
 * Previous-page action for the paged chapter list that hands goToChapterPage the page before
 * safeChapterPage, along with the page total and shared state.
 */
package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ChapterPagePrevious(
    private val safeChapterPage: Int,
    private val chapterTotalPages: Int,
    private val scope: CoroutineScope,
    private val chapterPage: MutableState<Int>,
    private val listState: LazyListState,
) : Function0<Unit> {
    override fun invoke() {
        // Both page values are captured when the action is built, so an instance kept past
        // recomposition aims at the page before the one it saw.
        goToChapterPage(
            totalPages = chapterTotalPages,
            scope = scope,
            chapterPage = chapterPage,
            listState = listState,
            targetPage = safeChapterPage - 1,
        )
    }
}
