/*
 * Keeps the built-in provider presets and turns provider names, saved API keys and custom model
 * settings into normalized values and request URLs. Any provider name that matches no preset falls
 * back to the first preset, so lookups never fail. Key merging and key lookup both go through
 * normalizeProviderName, so keys are stored under the preset's own spelling. Custom models pass
 * through validateCustomModel, and customModelRequestUrl then joins their base URL with a path
 * chosen by API format.
 */
package com.fendatra.novel

import java.net.URI

const val AI_API_FORMAT_ANTHROPIC = "anthropic"
const val AI_API_FORMAT_OPENAI = "openai"
const val CUSTOM_MODEL_KEY_PREFIX = "custom:"
const val DEFAULT_AI_BASE_URL = "https://api.deepseek.com"
const val DEFAULT_AI_MODEL = "deepseek-v4-flash"
const val DEFAULT_AI_PROVIDER_NAME = "DeepSeek"

/**
 * Order matters: the first preset is the fallback for unmatched provider names, and the first
 * model of each preset is that provider's default.
 */
private val AI_PROVIDER_PRESETS = listOf(
        AIProviderPreset(
            providerName = "DeepSeek",
            defaultBaseUrl = "https://api.deepseek.com",
            docsUrl = "https://api-docs.deepseek.com/zh-cn/",
            models = listOf("deepseek-v4-flash", "deepseek-v4-pro")
        ),
        AIProviderPreset(
            providerName = "Kimi",
            defaultBaseUrl = "https://api.moonshot.cn/v1",
            docsUrl = "https://platform.kimi.com/docs/guide/kimi-k3-quickstart",
            models = listOf("kimi-k2.6")
        )
    )

fun allAIProviderPresets(): List<AIProviderPreset> {
    return AI_PROVIDER_PRESETS
}

fun aiProviderPreset(providerName: String): AIProviderPreset {
    // The match ignores case, so "kimi" gives the Kimi preset, while a blank or unknown name gives
    // the first preset.
    return AI_PROVIDER_PRESETS.firstOrNull { it.providerName.equals(providerName, ignoreCase = true) }
        ?: AI_PROVIDER_PRESETS.first()
}

fun normalizeProviderName(providerName: String): String {
    return aiProviderPreset(providerName).providerName
}

fun mergeProviderApiKeys(
    apiKeysByProvider: Map<String, String>,
    providerName: String,
    apiKey: String
): Map<String, String> {
    // linkedMapOf keeps insertion order; if two saved names normalize to the same provider, the
    // later key wins.
    val merged = linkedMapOf<String, String>()
    // Saved entries are normalized again here, so unknown provider names collapse onto the first
    // preset's entry and blank keys are dropped.
    apiKeysByProvider.forEach { (provider, savedKey) ->
        val normalizedProvider = normalizeProviderName(provider)
        val normalizedKey = savedKey.trim()
        if (normalizedKey.isNotBlank()) {
            merged[normalizedProvider] = normalizedKey
        }
    }

    val normalizedProvider = normalizeProviderName(providerName)
    val normalizedKey = apiKey.trim()
    if (normalizedKey.isNotBlank()) {
        merged[normalizedProvider] = normalizedKey
    } else {
        merged.remove(normalizedProvider)
    }

    return merged
}

fun savedApiKeyForProvider(
    apiKeysByProvider: Map<String, String>,
    providerName: String,
    fallbackApiKey: String = ""
): String {
    // The fallback is used only when the stored key is missing or blank after trimming; the
    // fallback is trimmed as well.
    return apiKeysByProvider[normalizeProviderName(providerName)]
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?: fallbackApiKey.trim()
}

fun defaultBaseUrlForProvider(providerName: String): String {
    return aiProviderPreset(providerName).defaultBaseUrl
}

fun defaultModelForProvider(providerName: String): String {
    return aiProviderPreset(providerName).models.first()
}

internal fun customModelHost(baseUrl: String): String {
    // A malformed URI and a URI without a host both give an empty string instead of throwing.
    return runCatching { URI(baseUrl.trim()).host.orEmpty() }.getOrDefault("")
}

fun customModelApiPath(apiFormat: String): String {
    return if (apiFormat == AI_API_FORMAT_ANTHROPIC) "/v1/messages" else "/chat/completions"
}

fun customModelRequestUrl(model: CustomAIModel): String {
    val base = model.baseUrl.trim()
    // With fullUrl the base is used as given; otherwise trailing slashes are cut first, so a base
    // ending in /v1/ with the openai format ends in /v1/chat/completions.
    return if (model.fullUrl) base else base.trimEnd('/') + customModelApiPath(model.apiFormat)
}

fun customModelProviderLabel(model: CustomAIModel): String {
    // Checking for a suffix with a leading dot accepts subdomains but not hosts like
    // fakeopenai.com; any other non-blank host is shown as itself.
    val host = model.host.lowercase()
    return when {
        host == "deepseek.com" || host.endsWith(".deepseek.com") -> "DeepSeek"
        host == "bigmodel.cn" || host.endsWith(".bigmodel.cn") -> "Bigmodel"
        host == "openai.com" || host.endsWith(".openai.com") -> "OpenAI"
        host == "anthropic.com" || host.endsWith(".anthropic.com") -> "Anthropic"
        host == "moonshot.cn" || host.endsWith(".moonshot.cn") -> "Moonshot"
        host.isBlank() -> ""
        else -> host
    }
}

fun builtInModelOptions(): List<String> {
    return AI_PROVIDER_PRESETS.flatMap { it.models }
}

fun modelOptions(customModels: List<CustomAIModel>): List<String> {
    // Built-in names come first in preset order, followed by the display names of enabled custom
    // models only.
    return builtInModelOptions() + customModels.filter { it.enabled }.map { it.displayName }
}

fun findCustomModel(customModels: List<CustomAIModel>, modelName: String): CustomAIModel? {
    val target = modelName.trim()
    if (target.isBlank()) return null
    // The match is on the exact display name, not on modelId.
    return customModels.firstOrNull { it.displayName == target }
}

fun providerNameForModel(modelName: String): String {
    // Custom or unknown model names map to the default provider name.
    return AI_PROVIDER_PRESETS.firstOrNull { modelName in it.models }?.providerName
        ?: DEFAULT_AI_PROVIDER_NAME
}

fun validateCustomModel(
    config: CustomAIModel,
    existingNames: Collection<String> = emptyList(),
): CustomAIModel {
    // A blank format becomes openai; any value other than the two known formats is rejected.
    val format = config.apiFormat.trim().ifBlank { AI_API_FORMAT_OPENAI }
    require(format == AI_API_FORMAT_OPENAI || format == AI_API_FORMAT_ANTHROPIC) { "" }

    val baseUrl = config.baseUrl.trim()
    // A parse failure becomes an IllegalArgumentException, the same type require throws, so
    // callers catch a single exception type.
    val uri = runCatching { URI(baseUrl) }.getOrNull()
        ?: throw IllegalArgumentException("请输入有效的 HTTP/HTTPS 请求地址，不要包含用户名、密码或片段。")
    require(
        (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)) &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null &&
            uri.fragment == null
    ) { "请输入有效的 HTTP/HTTPS 请求地址，不要包含用户名、密码或片段。" }
    // URI reports -1 when no port is given.
    require(uri.port == -1 || uri.port in 1..65535) { "请求地址中的端口无效。" }
    // A query is allowed only when the URL is used unchanged, because otherwise the API path would
    // be appended after it.
    require(config.fullUrl || uri.query.isNullOrBlank()) { "含查询参数的地址请启用“完整 URL”。" }
    val normalizedBaseUrl = if (config.fullUrl) baseUrl else baseUrl.trimEnd('/')

    val modelId = config.modelId.trim()
    require(modelId.isNotEmpty()) { "" }

    // A blank name falls back to modelId, so the length and uniqueness checks apply to whichever
    // value is kept.
    val displayName = config.name.trim().ifBlank { modelId }
    require(displayName.length <= 64) { "模型显示名称不能超过 64 个字符。" }
    // The comparison is exact and case-sensitive, against every built-in model name and every name
    // in existingNames.
    require(displayName !in builtInModelOptions() && displayName !in existingNames) {
        "模型显示名称已存在，请使用不同名称。"
    }

    val apiKey = config.apiKey.trim()
    require(apiKey.isNotEmpty()) { "" }

    // Returns a new model built from the trimmed and checked values; enabled is carried over
    // unchanged.
    return CustomAIModel(
        apiFormat = format,
        baseUrl = normalizedBaseUrl,
        fullUrl = config.fullUrl,
        modelId = modelId,
        name = displayName,
        apiKey = apiKey,
        enabled = config.enabled,
    )
}
