/*
 * Passes the current primary and secondary genre to the callback; secondary is empty after a
 * toggle-off or category change.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class GenrePickerConfirm(
    private val onConfirm: (String, String) -> Unit,
    private val primaryState: MutableState<String>,
    private val secondaryState: MutableState<String>
) : () -> Unit {
    override fun invoke() =
        onConfirm(primaryState.value, secondaryState.value)
}
