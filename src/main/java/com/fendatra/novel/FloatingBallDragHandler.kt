/*
 * Moves a floating ball by each drag delta and keeps its top-left corner inside the measured
 * container. Each call consumes the pointer change, reads the container size and current offset
 * from shared state, and writes back the clamped position. A null offset means the drag starts
 * from the default position.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.IntSize

internal class FloatingBallDragHandler(
    private val floatingBallSizePx: Float,
    private val defaultFloatingBallOffset: Offset,
    private val floatingBallContainerSize: MutableState<IntSize>,
    private val floatingBallOffset: MutableState<Offset?>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        change.consume()
        val containerSize = floatingBallContainerSize.value
        // The bounds never go below zero, so a container smaller than the ball pins it to 0. For
        // example, width 100 with ball 120 gives maxX 0.
        val maxX = (containerSize.width - floatingBallSizePx).coerceAtLeast(0f)
        val maxY = (containerSize.height - floatingBallSizePx).coerceAtLeast(0f)
        val basePosition = floatingBallOffset.value ?: defaultFloatingBallOffset
        val newPosition = Offset(
            x = (basePosition.x + dragAmount.x).coerceIn(0f, maxX),
            y = (basePosition.y + dragAmount.y).coerceIn(0f, maxY)
        )
        floatingBallOffset.value = newPosition
    }
}
