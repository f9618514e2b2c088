/*
 * Calls whichever back-check function the state holds at call time and returns its result.
 */
package com.fendatra.novel

import androidx.compose.runtime.State

internal class EditorScreenPrepareBackCheck(
    private val prepareBack: State<() -> Boolean>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return prepareBack.value()
    }
}
