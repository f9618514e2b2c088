/*
 * Gives the review's top y minus the content's top y, e.g. 900f minus 200f yields 700f.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class AIDeartifactOffsetLambda(
    private val reviewTopY: MutableState<Float>,
    private val contentTopY: MutableState<Float>
) : () -> Float {
    override fun invoke(): Float = reviewTopY.value - contentTopY.value
}
