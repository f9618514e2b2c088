/*
 * Writes each new value straight into the model ID state it holds.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

private class CustomModelIdSetter(
    private val modelId: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        modelId.value = value
    }
}
