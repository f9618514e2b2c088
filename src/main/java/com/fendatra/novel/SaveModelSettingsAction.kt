/*
 * Saves the model settings. The key in the input field is first committed to the selected custom
 * model or to the provider key map. Then the whole configuration goes to the view model, and a
 * short toast confirms the save.
 */
package com.fendatra.novel

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class SaveModelSettingsAction(
    private val vm: AppViewModel,
    private val effectiveProviderName: String,
    private val context: Context,
    private val customModels: MutableState<List<CustomAIModel>>,
    private val model: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val providerApiKeys: MutableState<Map<String, String>>,
    private val systemPrompt: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // This must come first: it writes the edited key into customModels or providerApiKeys, and
        // the values read below then already include it.
        commitCurrentKey(customModels, model, apiKey, providerApiKeys)
        val activeCustom = findCustomModel(customModels.value, model.value)
        vm.updateAIConfig(
            providerName = effectiveProviderName,
            model = model.value,
            apiKey = apiKey.value,
            baseUrl = defaultBaseUrlForProvider(effectiveProviderName),
            apiKeysByProvider = providerApiKeys.value,
            systemPrompt = systemPrompt.value,
            customModels = customModels.value
        )
        // The toast names the selected custom model if there is one, otherwise the provider. For
        // example, a custom model shown as "A" gives "A 设置已保存。".
        val label = activeCustom?.displayName ?: effectiveProviderName
        Toast.makeText(context, "$label 设置已保存。", Toast.LENGTH_SHORT).show()
    }
}

/** Writes the key being typed into the selected custom model, or into the provider key map. */
internal fun commitCurrentKey(
    customModels: MutableState<List<CustomAIModel>>,
    model: MutableState<String>,
    apiKey: MutableState<String>,
    providerApiKeys: MutableState<Map<String, String>>
) {
    val custom = findCustomModel(customModels.value, model.value)
    if (custom != null) {
        // Each entry whose displayName matches the selected model's is replaced by a copy holding
        // the trimmed key, and all other entries are kept as they are.
        customModels.value = customModels.value.map {
            if (it.displayName == custom.displayName) it.copy(apiKey = apiKey.value.trim()) else it
        }
    } else {
        // For a non-custom model, the key is merged into the map under the provider name derived
        // from the model name.
        providerApiKeys.value = mergeProviderApiKeys(providerApiKeys.value, providerNameForModel(model.value), apiKey.value)
    }
}
