/*
 * Checkbox callback that copies the checked state into the shared clear-detail flag.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class ClearChapterDetailToggle(
    private val clearDetail: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        clearDetail.value = checked
    }
}
