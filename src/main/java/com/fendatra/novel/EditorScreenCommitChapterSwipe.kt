/*
 * Reads the current finish function from state at call time and calls it with true.
 */
package com.fendatra.novel

import androidx.compose.runtime.State

internal class EditorScreenCommitChapterSwipe(
    private val finishChapterSwipe: State<(Boolean) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        finishChapterSwipe.value.invoke(true)
    }
}
