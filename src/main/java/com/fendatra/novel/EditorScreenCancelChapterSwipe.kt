/*
 * Reads the current finish function from state at call time and calls it with false.
 */
package com.fendatra.novel

import androidx.compose.runtime.State

internal class EditorScreenCancelChapterSwipe(
    private val finishChapterSwipe: State<(Boolean) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        finishChapterSwipe.value.invoke(false)
    }
}
