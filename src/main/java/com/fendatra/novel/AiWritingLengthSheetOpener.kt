package com.fendatra.novel

import androidx.compose.runtime.MutableState

class AiWritingLengthSheetOpener(
    private val selectedLengthDelegate: MutableState<NovelLength>,
    private val showLengthSheetDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * Always opens the sheet with SHORT preselected, discarding any earlier choice.
     */
    override fun invoke() {
        selectedLengthDelegate.value = NovelLength.SHORT
        showLengthSheetDelegate.value = true
    }
}
