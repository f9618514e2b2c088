/*
 * Delete-button action that stores this chapter in the shared state as the chapter awaiting
 * deletion.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class ChapterPendingDelete(
    private val chapter: Chapter,
    private val pendingDeleteChapter: MutableState<Chapter?>,
) : Function0<Unit> {
    override fun invoke() {
        pendingDeleteChapter.value = chapter
    }
}
