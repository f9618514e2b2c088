/*
 * Writes each edited text into the shared state, so composables reading it recompose.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class DraftTextChange(
    private val textState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        textState.value = it
    }
}
