/*
 * Stores the review's window-space top y on each layout callback, feeding both the offset lambda
 * and the visibility check.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow

private class AIDeartifactReviewTopYTracker(
    private val reviewTopY: MutableState<Float>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        reviewTopY.value = coordinates.positionInWindow().y
    }
}
