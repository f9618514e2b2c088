/*
 * Builds an option's click handler that closes the dropdown before passing the chosen option to
 * onSelect.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal fun selectionDropdownOnSelect(
    expandedState: MutableState<Boolean>,
    option: String,
    onSelect: (String) -> Unit
): () -> Unit = {
    expandedState.value = false
    onSelect(option)
}
