/*
 * Drag-start handler for the floating ball. The touch position passed in is ignored.
 * FloatingBallDragEndAction later clears the dragging flag this handler sets.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.ranges.coerceIn

internal class FloatingBallDragAction(
    private val defaultFloatingBallOffset: Offset,
    private val floatingBallMaxX: Float,
    private val floatingBallMaxY: Float,
    private val floatingBallOffset: MutableState<Offset?>,
    private val floatingBallDragging: MutableState<Boolean>
) : (Offset) -> Unit {
    // On drag start, pins the current ball position inside the allowed area.
    override fun invoke(position: Offset) {

                // With no stored offset, the default is used. Example: base (-20, 900) with maxima
                // (300, 800) is stored as (0, 800).
                val base = floatingBallOffset.value ?: defaultFloatingBallOffset
                floatingBallOffset.value = Offset(
                    x = base.x.coerceIn(0f, floatingBallMaxX),
                    y = base.y.coerceIn(0f, floatingBallMaxY)
                )
                floatingBallDragging.value = true
    }
}
