/*
 * Hides the paper picker by setting its visibility state to false.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class EditorScreenClosePaperPicker(
    private val showPaperPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPaperPicker.value = false
    }
}
