package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class SelectModelAction(
    private val model: MutableState<String>,
    private val customModels: MutableState<List<CustomAIModel>>,
    private val apiKey: MutableState<String>,
    private val providerApiKeys: MutableState<Map<String, String>>,
    private val deletingModelName: MutableState<String?>
) : (String) -> Unit {
    /**
     * Every holder the selection may touch is passed, so writes land in the caller's state.
     */
    override fun invoke(name: String) {
        selectModel(model, customModels, apiKey, providerApiKeys, deletingModelName, name)
    }
}

/**
 * Picking a model replaces apiKey with the key stored for it: a custom model's own key, otherwise
 * the key saved for the model's provider, or "". Any key typed but not saved is overwritten.
 * deletingModelName is cleared so a pending delete confirmation does not carry over.
 */
internal fun selectModel(
    model: MutableState<String>,
    customModels: MutableState<List<CustomAIModel>>,
    apiKey: MutableState<String>,
    providerApiKeys: MutableState<Map<String, String>>,
    deletingModelName: MutableState<String?>,
    name: String
) {
    model.value = name
    apiKey.value = findCustomModel(customModels.value, name)?.apiKey
        ?: providerApiKeys.value[providerNameForModel(name)] ?: ""
    deletingModelName.value = null
}
