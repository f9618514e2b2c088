/*
 * Checkbox callback that copies the checked state into the shared clear-content flag.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class ClearChapterContentToggle(
    private val clearContent: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        clearContent.value = checked
    }
}
