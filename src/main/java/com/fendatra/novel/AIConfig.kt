/*
 * Holds AI connection and prompt settings with defaults, and derives whether a key is present and
 * which custom model goes with the current model.
 */
package com.fendatra.novel

data class AIConfig(
        val providerName: String = DEFAULT_AI_PROVIDER_NAME,
        val baseUrl: String = DEFAULT_AI_BASE_URL,
        val model: String = DEFAULT_AI_MODEL,
        val apiKey: String = "",
        val apiKeysByProvider: Map<String, String> = emptyMap(),
        val thinkingMode: String = "关闭",
        val memoryMode: String = FOUR_DIMENSION_MODE,
        val systemPrompt: String = DEFAULT_GLOBAL_SYSTEM_PROMPT,
        val customModels: List<CustomAIModel> = emptyList()
) {
    /**
     * A whitespace-only key counts as missing, so "  " gives false.
     */
    val hasApiKey: Boolean get() = !apiKey.isBlank()
    /**
     * Recomputed on each read from customModels and model.
     */
    val selectedCustomModel: CustomAIModel? get() = findCustomModel(customModels, model)
}
