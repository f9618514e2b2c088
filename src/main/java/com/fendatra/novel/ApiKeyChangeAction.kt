/*
 * Callback object that writes each edit of the key text straight into the shared apiKey state.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class ApiKeyChangeAction(private val apiKey: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        apiKey.value = value
    }
}
