/*
 * Passes the picked style, possibly empty, and the custom text trimmed at both ends to the
 * callback.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class StylePickerConfirm(
    private val onConfirm: (String, String) -> Unit,
    private val pickedState: MutableState<String>,
    private val customTextState: MutableState<String>
) : () -> Unit {
    override fun invoke() =
        onConfirm(pickedState.value, customTextState.value.trim())
}
