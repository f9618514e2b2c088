/*
 * Stores the content's window-space top y on each layout callback; the offset lambda subtracts it
 * from the review's top y.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow

private class AIDeartifactContentTopYTracker(
    private val contentTopY: MutableState<Float>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        contentTopY.value = coordinates.positionInWindow().y
    }
}
