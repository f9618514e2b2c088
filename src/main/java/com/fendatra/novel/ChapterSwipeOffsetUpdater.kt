/*
 * Stores each reported swipe value into the shared float state and ignores the velocity argument.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableFloatState

internal class ChapterSwipeOffsetUpdater(
    private val chapterSwipeOffset: MutableFloatState
) : (Float, Float) -> Unit {
    override fun invoke(value: Float, velocity: Float) {
        chapterSwipeOffset.floatValue = value
    }
}
