/*
 * Finishes a released chapter swipe in 220 ms. On commit the offset animates from the drag
 * distance to plus or minus the width, otherwise back to 0, and then a commit is reported. If the
 * animation is cancelled, no report is made, but the offset and the settling flag are still reset.
 */
package com.fendatra.novel

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun finishChapterSwipe(
    commit: Boolean,
    distance: Float,
    chapterSwipeWidth: MutableFloatState,
    chapterSwipeOffset: MutableFloatState,
    onChapterSwipe: State<(Float) -> Unit>,
    chapterSwipeSettling: MutableState<Boolean>
) {
    try {
        val target = if (commit) {
            // The sign of distance picks the side, so a distance of -80 settles at minus the
            // width.
            if (distance < 0f) -chapterSwipeWidth.floatValue else chapterSwipeWidth.floatValue
        } else 0f
        animate(
            initialValue = distance,
            targetValue = target,
            animationSpec = tween(220),
            block = ChapterSwipeOffsetUpdater(chapterSwipeOffset)
        )
        if (commit) onChapterSwipe.value(distance)
    } finally {
        chapterSwipeOffset.floatValue = 0f
        chapterSwipeSettling.value = false
    }
}
