/*
 * Click handler that shows the style picker by setting the shared flag to true; it never clears
 * it.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class OpenStylePickerAction(
    private val stylePickerOpenState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        stylePickerOpenState.value = true
    }
}
