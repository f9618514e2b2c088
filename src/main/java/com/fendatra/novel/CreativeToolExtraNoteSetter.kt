/*
 * A single-argument callback that writes each edited text straight into the shared extra-note
 * state.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class CreativeToolExtraNoteSetter(private val extraNote: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        extraNote.value = text
    }
}
