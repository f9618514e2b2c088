/*
 * Runs an AI connection test with the settings screen's current values and reports the returned
 * message as a short Android toast. It suspends, so it must be called from a coroutine, and it
 * resets isTestingConnection once the test call returns.
 */
package com.fendatra.novel

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal suspend fun testConnectionAndToast(
    vm: AppViewModel,
    selectedCustom: CustomAIModel?,
    effectiveProviderName: String,
    model: MutableState<String>,
    apiKey: MutableState<String>,
    systemPrompt: MutableState<String>,
    customModels: MutableState<List<CustomAIModel>>,
    isTestingConnection: MutableState<Boolean>,
    context: Context
) {
    // When a custom model is selected, the provider comes from the stored config instead of
    // effectiveProviderName, but the base URL below is still derived from effectiveProviderName.
    val provider = if (selectedCustom != null) vm.aiConfig.providerName else effectiveProviderName
    val msg = vm.testAIConnection(
        providerName = provider,
        model = model.value,
        apiKey = apiKey.value,
        baseUrl = defaultBaseUrlForProvider(effectiveProviderName),
        memoryMode = vm.aiConfig.memoryMode,
        systemPrompt = systemPrompt.value,
        customModels = customModels.value
    )
    isTestingConnection.value = false
    // A null message shows no toast.
    msg?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
}
