/*
 * Restores every custom-model form field to its default: the "openai" format, empty text fields,
 * full URL off, the model enabled, and no error message.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class CustomModelResetAction(
    private val apiFormat: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val fullUrl: MutableState<Boolean>,
    private val modelId: MutableState<String>,
    private val name: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val enabled: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        apiFormat.value = "openai"
        baseUrl.value = ""
        fullUrl.value = false
        modelId.value = ""
        name.value = ""
        apiKey.value = ""
        enabled.value = true
        // Clearing the error removes any message left by an earlier failed save.
        errorMessage.value = null
    }
}
