/*
 * Passes the held text, trimmed at both ends, to the callback, while the state itself stays
 * untrimmed.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class DraftTextConfirm(
    private val onConfirm: (String) -> Unit,
    private val textState: MutableState<String>
) : () -> Unit {
    override fun invoke() =
        onConfirm(textState.value.trim())
}
