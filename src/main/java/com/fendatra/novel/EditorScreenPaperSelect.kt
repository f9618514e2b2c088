/*
 * Sets the paper mode to the captured index and increments a counter. The counter changes even
 * when the same index is selected again.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableIntState

internal class EditorScreenPaperSelect(
    private val index: Int,
    private val paperMode: MutableIntState,
    private val paperSelectedAt: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        paperMode.intValue = index
        paperSelectedAt.intValue += 1
    }
}
