/*
 * Tapping the chosen secondary genre again clears it to empty, and tapping another one replaces
 * it.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class GenrePickerSecondaryToggle(
    private val secondaryState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        secondaryState.value = if (secondaryState.value == it) "" else it
    }
}
