/*
 * Checkbox callback that copies the checked state into the shared clear-hook flag.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class ClearChapterHookToggle(
    private val clearHook: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        clearHook.value = checked
    }
}
