/*
 * Drag-end handler that clears the shared floatingBallDragging flag set at drag start.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class FloatingBallDragEndAction(
    private val floatingBallDragging: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        floatingBallDragging.value = false
    }
}
