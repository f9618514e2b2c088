/*
 * Tells whether a style is the picked one, by exact string equality with the state.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class StylePickerIsPicked(
    private val pickedState: MutableState<String>
) : (String) -> Boolean {
    override fun invoke(style: String): Boolean =
        style == pickedState.value
}
