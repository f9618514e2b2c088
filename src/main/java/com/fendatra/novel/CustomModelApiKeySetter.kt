/*
 * Writes each new value straight into the API key state it holds.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

private class CustomModelApiKeySetter(
    private val apiKey: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        apiKey.value = value
    }
}
