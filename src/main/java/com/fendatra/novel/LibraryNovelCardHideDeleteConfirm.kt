/*
 * Hides the delete confirmation by setting the shared flag to false each time it is invoked.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class LibraryNovelCardHideDeleteConfirm(
    private val showDeleteConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
    }
}
