/*
 * Picking the current style again clears it to empty, and picking another style replaces it.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class StylePickerToggle(
    private val pickedState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(style: String) {
        pickedState.value = if (pickedState.value == style) "" else style
    }
}
