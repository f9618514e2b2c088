/*
 * Tells whether a secondary genre is the one currently chosen, by exact string equality.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class GenrePickerSecondarySelected(
    private val secondaryState: MutableState<String>
) : (String) -> Boolean {
    override fun invoke(it: String): Boolean =
        it == secondaryState.value
}
