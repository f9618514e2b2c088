/*
 * A single-argument callback that stores the chosen style in the shared state.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class CreativeToolStyleSetter(private val style: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        style.value = value
    }
}
