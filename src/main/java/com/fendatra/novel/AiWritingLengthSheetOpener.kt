/*
 * Opens the length sheet with NovelLength.SHORT preselected, overwriting any earlier choice, by
 * setting two Compose states.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

class AiWritingLengthSheetOpener(
    private val selectedLength: MutableState<NovelLength>,
    private val showLengthSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedLength.value = NovelLength.SHORT
        showLengthSheet.value = true
    }
}
