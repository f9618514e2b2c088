/*
 * A single-argument callback that stores the selected API format in the shared form state.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class CustomModelApiFormatSetter(private val apiFormat: MutableState<String>) : (String) -> Unit {
    override fun invoke(format: String) {
        apiFormat.value = format
    }
}
