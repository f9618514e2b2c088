/*
 * At drag start, resets the swipe offset to zero. While the settling flag is set, the offset is
 * left as it is, and the touch position is ignored.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class EditorScreenChapterSwipeStart(
    private val chapterSwipeSettling: MutableState<Boolean>,
    private val chapterSwipeOffset: MutableFloatState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (!chapterSwipeSettling.value) chapterSwipeOffset.floatValue = 0f
    }
}
