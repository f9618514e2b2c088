package com.fendatra.novel

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class FloatingBallDragEndAction(
    private val floatingBallDragging: MutableState<Boolean>
) : Lambda<Unit>(0), Function0<Unit> {
    /**
     * Clears the dragging flag that is set at drag start.
     */
    override fun invoke() {
        floatingBallDragging.value = false
    }
}
