/*
 * Holds a user-added model's endpoint, credentials and enabled flag, with derived display values.
 */
package com.fendatra.novel

/** 用户自行添加的模型。 */
data class CustomAIModel(
    val apiFormat: String = "openai",
    val baseUrl: String = "",
    val fullUrl: Boolean = false,
    val modelId: String = "",
    val name: String = "",
    val apiKey: String = "",
    val enabled: Boolean = true,
) {
    val displayName get() = name.ifBlank { modelId }.trim()
    val host get() = customModelHost(baseUrl)
    /**
     * Depends on displayName, so renaming a model changes this key.
     */
    val keyId get() = "custom:$displayName"
}
