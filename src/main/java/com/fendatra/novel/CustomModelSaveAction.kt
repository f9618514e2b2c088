/*
 * Builds a CustomAIModel from the form states, validates it, and passes the result to the save
 * callback. A validation failure becomes the form's error message instead of propagating. The
 * error state is rewritten on every call, so a successful save clears any earlier message.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class CustomModelSaveAction(
    private val onSave: (CustomAIModel) -> Unit,
    private val existingNames: List<String>,
    private val apiFormat: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val fullUrl: MutableState<Boolean>,
    private val modelId: MutableState<String>,
    private val name: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val enabled: MutableState<Boolean>,
    private val initial: CustomAIModel,
    private val errorMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        var validationError: String? = null
        try {
            // The name being edited is removed from the taken names so that keeping it is not a
            // conflict: existing ["A","B"] with initial "A" is checked against ["B"].
            onSave(
                validateCustomModel(
                    CustomAIModel(
                        apiFormat.value,
                        baseUrl.value,
                        fullUrl.value,
                        modelId.value,
                        name.value,
                        apiKey.value,
                        enabled.value,
                    ),
                    existingNames.filterNot { it == initial.displayName },
                )
            )
        } catch (error: IllegalArgumentException) {
            // onSave also runs inside the try, so an IllegalArgumentException it throws ends up
            // here as well, and a null message falls back to a generic prompt.
            validationError = error.message ?: "请检查填写内容。"
        }
        errorMessage.value = validationError
    }
}
