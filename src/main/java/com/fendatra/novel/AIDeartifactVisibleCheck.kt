/*
 * Reports visible only when both tracked top y values are non-negative and the given content
 * bottom is strictly positive.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

private class AIDeartifactVisibleCheck(
    private val reviewTopY: MutableState<Float>,
    private val contentTopY: MutableState<Float>
) : suspend (Float) -> Boolean {
    override suspend fun invoke(contentBottom: Float): Boolean = reviewTopY.value >= 0f &&
        contentTopY.value >= 0f &&
        contentBottom > 0f
}
