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
