/*
 * Passes the current background and character tag selections to the callback exactly as they stand
 * in state, with no filtering.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class TagPickerConfirm(
    private val onConfirm: (List<String>, List<String>) -> Unit,
    private val selectedBackground: MutableState<List<String>>,
    private val selectedCharacters: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() =
        onConfirm(selectedBackground.value, selectedCharacters.value)
}
