/*
 * Stores each edit of the custom style text in shared state, untrimmed until confirm.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class StylePickerCustomChange(
    private val customTextState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        customTextState.value = text
    }
}
