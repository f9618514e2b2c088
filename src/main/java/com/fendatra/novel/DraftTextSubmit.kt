/*
 * Sends the held text, trimmed at both ends, to the callback, acting the same as DraftTextConfirm.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class DraftTextSubmit(
    private val onConfirm: (String) -> Unit,
    private val textState: MutableState<String>
) : () -> Unit {
    override fun invoke() =
        onConfirm(textState.value.trim())
}
