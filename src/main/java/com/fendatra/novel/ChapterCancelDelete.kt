/*
 * Dismisses a pending chapter deletion by setting the shared state back to null.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class ChapterCancelDelete(
    private val pendingDelete: MutableState<Chapter?>,
) : Function0<Unit> {
    override fun invoke() {
        pendingDelete.value = null
    }
}
