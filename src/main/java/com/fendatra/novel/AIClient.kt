/*
 * Sends chat-completion requests to either an OpenAI-style endpoint or an Anthropic-format custom
 * model and turns every outcome into a CompletionResult with user-facing text for the reason and
 * the fix. Each public call goes through executeRequest, which moves the work onto the IO
 * dispatcher, turns thrown exceptions into error results, fills in a message when a result is
 * empty, and reports any error to onFailure. buildPayload and buildRequest shape the JSON body and
 * headers for the chosen format. The blocking and streaming paths then pull text out of the reply
 * with format-specific extractors. The JSON variant can then recover a JSON object from fenced or
 * padded model output.
 */
package com.fendatra.novel

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * onFailure receives every non-blank error message produced by executeRequest, after the IO work
 * has finished and in the caller's coroutine context; the default does nothing.
 */
class AIClient(
    private val onFailure: suspend (message: String) -> Unit = {}
) {
    // The read and call timeouts are far longer than the connect timeout because model generation
    // can be slow; callTimeout caps the whole exchange, including a full streamed reply, at six
    // minutes.
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)
        .writeTimeout(2, TimeUnit.MINUTES)
        .callTimeout(6, TimeUnit.MINUTES)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // Only one of content and errorMessage is normally set; statusCode is filled only when the
    // server answered with a non-2xx code.
    data class CompletionResult(
        val content: String? = null,
        val errorMessage: String? = null,
        val statusCode: Int? = null
    ) {
        // An error message takes priority even if content is also present, so callers of the
        // String-returning methods get an exception whenever a failure was recorded.
        fun requireContent(): String {
            if (!errorMessage.isNullOrBlank()) {
                throw IllegalStateException(errorMessage)
            }
            if (!content.isNullOrBlank()) {
                return content
            }
            throw IllegalStateException("原因：模型未返回可用内容。\n解决办法：请检查模型配置并稍后重试。")
        }
    }

    // Throwing wrapper over completeDetailed for callers that want plain text or an exception.
    suspend fun complete(config: AIConfig, systemPrompt: String, userPrompt: String): String {
        return completeDetailed(config, systemPrompt, userPrompt).requireContent()
    }

    // Plain, non-streaming completion at a fixed temperature of 0.8; a blank API key returns an
    // error without any network call.
    suspend fun completeDetailed(config: AIConfig, systemPrompt: String, userPrompt: String): CompletionResult {
        return executeRequest {
            if (config.apiKey.isBlank()) {
                return@executeRequest CompletionResult(errorMessage = "原因：未配置 API Key。\n解决办法：请在“大模型设置”中填写对应服务商的 API Key。")
            }
            val payload = buildPayload(config, systemPrompt, userPrompt, temperature = 0.8)
            executeCompletionDetailed(config, payload)
        }
    }

    // Throwing wrapper over completeJsonDetailed using its default temperature, token limit and
    // normalization.
    suspend fun completeJson(config: AIConfig, systemPrompt: String, userPrompt: String): String {
        return completeJsonDetailed(config, systemPrompt, userPrompt).requireContent()
    }

    // Asks the model for a JSON object and, by default, rewrites the reply into a compact JSON
    // object string or an error.
    suspend fun completeJsonDetailed(
        config: AIConfig,
        systemPrompt: String,
        userPrompt: String,
        temperature: Double = 0.4,
        maxTokens: Int? = null,
        normalizeJson: Boolean = true
    ): CompletionResult {
        return executeRequest {
            if (config.apiKey.isBlank()) {
                return@executeRequest CompletionResult(errorMessage = "原因：未配置 API Key。\n解决办法：请在“大模型设置”中填写对应服务商的 API Key。")
            }
            // The response format only becomes a response_format field on the OpenAI path; on the
            // Anthropic path it instead adds a plain-text instruction to the system prompt.
            val payload = buildPayload(
                config,
                systemPrompt,
                userPrompt,
                temperature = temperature,
                responseFormat = JSONObject().put("type", "json_object")
            )
            // Added after buildPayload, so on the Anthropic path this replaces its fixed
            // max_tokens of 8192.
            if (maxTokens != null) {
                payload.put("max_tokens", maxTokens)
            }
            val result = executeCompletionDetailed(config, payload)
            // Without normalization the raw reply is returned untouched, even if it is not valid
            // JSON.
            if (!normalizeJson) {
                return@executeRequest result
            }
            // Successful normalization yields a fresh result with only content, so a valid object
            // wrapped in fences or prose still counts as success.
            val normalized = normalizeJsonContent(result.content)
            if (normalized != null) {
                CompletionResult(content = normalized)
            } else if (result.errorMessage == null) {
                if (result.content.isNullOrBlank()) {
                    CompletionResult(errorMessage = "模型未返回 JSON 内容。")
                } else {
                    CompletionResult(errorMessage = "模型返回的内容不是合法 JSON。")
                }
            } else {
                result
            }
        }
    }

    // Sends a fixed short prompt; any non-blank reply counts as a working connection, since the
    // reply text itself is not compared.
    suspend fun testConnection(config: AIConfig): CompletionResult {
        return executeRequest {
            if (config.apiKey.isBlank()) {
                return@executeRequest CompletionResult(errorMessage = "原因：未配置 API Key。\n解决办法：请在“大模型设置”中填写对应服务商的 API Key。")
            }
            val payload = buildPayload(
                config,
                systemPrompt = "你是接口连通性测试助手。请只回复\"连接成功\"。",
                userPrompt = "请回复：连接成功",
                temperature = 0.2
            )
            executeCompletionDetailed(config, payload)
        }
    }

    // Throwing wrapper over completeStreamingDetailed; onChunk still sees each batch before the
    // final text is checked.
    suspend fun completeStreaming(
        config: AIConfig,
        systemPrompt: String,
        userPrompt: String,
        onChunk: suspend (String) -> Unit
    ): String {
        return completeStreamingDetailed(config, systemPrompt, userPrompt, onChunk).requireContent()
    }

    // Streams a completion over server-sent events, passing text batches to onChunk on the main
    // dispatcher and returning the trimmed full text at the end.
    suspend fun completeStreamingDetailed(
        config: AIConfig,
        systemPrompt: String,
        userPrompt: String,
        onChunk: suspend (String) -> Unit
    ): CompletionResult {
        return executeRequest {
            if (config.apiKey.isBlank()) {
                return@executeRequest CompletionResult(errorMessage = "原因：未配置 API Key。\n解决办法：请在“大模型设置”中填写对应服务商的 API Key。")
            }

            val payload = buildPayload(config, systemPrompt, userPrompt, temperature = 0.8, stream = true)
            val request = buildRequest(config, payload, stream = true)
            // Decides how each event line is parsed; the request headers and body were already
            // shaped for the same format.
            val useAnthropic = isAnthropicRequest(config)

            // fullText gathers the whole reply for the result, while pending holds only the text
            // not yet delivered to onChunk.
            val fullText = StringBuilder()
            val pending = StringBuilder()
            var lastFlushNanos = 0L

            // 按累积长度或时间间隔批量回调，减少切换到主线程的次数。
            suspend fun flushPending(force: Boolean = false) {
                if (pending.isEmpty()) return
                val now = System.nanoTime()
                // A batch is held back until it reaches 240 characters or 80 ms have passed since
                // the last delivery; for example, 100 pending characters 30 ms after the last
                // flush wait, while 250 characters are sent at once.
                if (!force && pending.length < 240 && now - lastFlushNanos < 80_000_000L) {
                    return
                }
                val batch = pending.toString()
                pending.clear()
                lastFlushNanos = now
                // onChunk always runs on the main dispatcher, while the reading loop stays on the
                // IO dispatcher supplied by executeRequest.
                withContext(Dispatchers.Main) {
                    onChunk(batch)
                }
            }

            try {
                // The call blocks, which is acceptable only because executeRequest has already
                // switched to the IO dispatcher.
                client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@use CompletionResult(
                        errorMessage = aiHttpErrorMessage(
                            errorProviderLabel(config),
                            response.code,
                            extractErrorMessage(response.body?.string().orEmpty())
                        ),
                        statusCode = response.code
                    )
                }

                // A missing body yields an error result before any chunk is delivered.
                val source = response.body?.source()
                    ?: return@use CompletionResult(errorMessage = "原因：服务端返回为空。\n解决办法：请稍后重试，若持续出现，请检查模型配置。")

                // Reads the event stream line by line until the server closes it or sends the done
                // marker.
                while (!source.exhausted()) {
                    val line = source.readUtf8Line()?.trim().orEmpty()
                    // Event names, blank separator lines and any other non-data lines are skipped.
                    if (!line.startsWith("data:")) continue

                    val data = line.removePrefix("data:").trim()
                    if (data == "[DONE]") break

                    // A data payload that is not valid JSON throws here, and the outer catch turns
                    // it into a failure result even if some text was already sent to onChunk.
                    val json = JSONObject(data)
                    val chunk = if (useAnthropic) {
                        extractAnthropicStreamingText(json)
                    } else {
                        // OpenAI-style events without choices or a delta, such as a final usage
                        // event, are skipped rather than treated as errors.
                        val choices = json.optJSONArray("choices") ?: continue
                        val choice = choices.optJSONObject(0) ?: continue
                        choice.optJSONObject("delta")?.let { delta -> extractStreamingTextContent(delta, "content") }
                    } ?: continue

                    // Each chunk goes into both buffers, so the final result does not depend on
                    // how the batches were grouped.
                    fullText.append(chunk)
                    pending.append(chunk)
                    flushPending()
                }

                // Delivers whatever is still pending, whatever its size or age, before the result
                // is built.
                flushPending(force = true)

                // An all-whitespace stream becomes an error rather than empty content.
                val content = fullText.toString().trim()
                CompletionResult(
                    content = content.ifBlank { null },
                    errorMessage = if (content.isBlank()) {
                        "原因：模型未返回可用内容。\n解决办法：请检查模型配置并稍后重试。"
                    } else {
                        null
                    }
                )
            }
            } catch (e: CancellationException) {
                throw e
            } catch (throwable: Throwable) {
                CompletionResult(errorMessage = requestFailureMessage(throwable))
            }
        }
    }

    // Shared wrapper for every public call: runs block on the IO dispatcher, turns thrown
    // exceptions into error results, and guarantees the returned result carries either content or
    // an error.
    internal suspend fun executeRequest(block: suspend () -> CompletionResult): CompletionResult {
        val result = withContext(Dispatchers.IO) {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (throwable: Exception) {
                CompletionResult(errorMessage = requestFailureMessage(throwable))
            }
        }.let {
            // A result with neither content nor an error, such as a default CompletionResult, gets
            // the generic no-content message so callers never see an empty success.
            if (!it.content.isNullOrBlank() || !it.errorMessage.isNullOrBlank()) {
                it
            } else {
                it.copy(errorMessage = "原因：模型未返回可用内容。\n解决办法：请检查模型配置并稍后重试。")
            }
        }.also { detailed ->
            detailed.errorMessage?.takeIf { it.isNotBlank() }?.let { onFailure(it) }
        }
        return result
    }

    // Builds the request body for the selected format, merging the global and per-call system
    // prompts first.
    private fun buildPayload(
        config: AIConfig,
        systemPrompt: String,
        userPrompt: String,
        temperature: Double,
        stream: Boolean = false,
        responseFormat: JSONObject? = null
    ): JSONObject {
        val customModel = config.selectedCustomModel
        val mergedSystemPrompt = mergeSystemPrompt(config.systemPrompt, systemPrompt)
        // Anthropic-format custom models use a top-level system field and only a user message, not
        // a system-role message.
        if (customModel != null && customModel.apiFormat == AI_API_FORMAT_ANTHROPIC) {
            // For JSON requests the instruction is joined after the merged prompt, and blank parts
            // are dropped so no stray blank lines appear.
            val anthropicSystem = if (responseFormat != null) {
                listOf(
                    mergedSystemPrompt,
                    "Return only a valid JSON object, without Markdown fences."
                )
                    .filter { it.isNotBlank() }
                    .joinToString("\n\n")
            } else {
                mergedSystemPrompt
            }
            return JSONObject()
                .put("model", customModel.modelId)
                .put("max_tokens", 8192)
                .apply {
                    if (anthropicSystem.isNotBlank()) {
                        put("system", anthropicSystem)
                    }
                    put("temperature", temperature)
                    if (stream) {
                        put("stream", true)
                    }
                    put(
                        "messages",
                        org.json.JSONArray().put(
                            JSONObject()
                                .put("role", "user")
                                .put("content", userPrompt)
                        )
                    )
                }
        }

        // A selected custom model overrides the configured model id for the OpenAI-style path as
        // well.
        val modelId = customModel?.modelId ?: config.model
        // Model ids with this prefix change both the temperature and the reasoning-effort fields
        // below.
        val isKimiModel = modelId.startsWith("kimi-", ignoreCase = true)

        return JSONObject()
            .put("model", modelId)
            .apply {
                // Temperature is left out entirely for prefixed models, so the server's own
                // default applies to them.
                if (!isKimiModel) {
                    put("temperature", temperature)
                }
                // 自定义模型不发送 thinking 字段。
                if (customModel == null) {
                    // Only the two listed setting values add thinking fields; any other value
                    // sends neither thinking nor reasoning_effort.
                    when (config.thinkingMode) {
                        "关闭" -> put("thinking", JSONObject().put("type", "disabled"))
                        "开启" -> {
                            put("thinking", JSONObject().put("type", "enabled"))
                            if (isKimiModel) {
                                put("reasoning_effort", "max")
                            } else {
                                put("reasoning_effort", "high")
                            }
                        }
                    }
                }
                if (stream) {
                    put("stream", true)
                }
                if (responseFormat != null) {
                    put("response_format", responseFormat)
                }
                // The system message is always sent on this path, even when the merged prompt is
                // blank.
                put(
                    "messages",
                    org.json.JSONArray()
                        .put(
                            JSONObject()
                                .put("role", "system")
                                .put("content", mergedSystemPrompt)
                        )
                        .put(
                            JSONObject()
                                .put("role", "user")
                                .put("content", userPrompt)
                        )
                )
            }
    }

    // Joins the two prompts with a blank line, e.g. global "A" and current "B" give "A\n\nB",
    // while a current prompt that already starts with the global one is used alone to avoid
    // repeating it.
    private fun mergeSystemPrompt(globalPrompt: String, currentPrompt: String): String {
        val global = globalPrompt.trim()
        val current = currentPrompt.trim()
        return when {
            global.isBlank() -> current
            current.isBlank() -> global
            current.startsWith(global) -> current
            else -> "$global\n\n$current"
        }
    }

    // Builds the POST request; the Bearer header is always set, and Anthropic-format requests also
    // carry the x-api-key and version headers.
    private fun buildRequest(config: AIConfig, payload: JSONObject, stream: Boolean): Request {
        return Request.Builder()
            .url(requestUrl(config))
            .addHeader("Authorization", "Bearer ${config.apiKey}")
            .addHeader("Content-Type", "application/json")
            .apply {
                if (isAnthropicRequest(config)) {
                    addHeader("x-api-key", config.apiKey)
                    addHeader("anthropic-version", "2023-06-01")
                }
                // Streaming requests ask for an event stream so the server sends data: lines.
                if (stream) {
                    addHeader("Accept", "text/event-stream")
                }
            }
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()
    }

    // Custom models use their own URL builder; otherwise one trailing slash or more is trimmed
    // from the base URL before /chat/completions is appended.
    private fun requestUrl(config: AIConfig): String {
        val customModel = config.selectedCustomModel
        return if (customModel != null) {
            customModelRequestUrl(customModel)
        } else {
            "${config.baseUrl.trimEnd('/')}/chat/completions"
        }
    }

    private fun isAnthropicRequest(config: AIConfig): Boolean {
        return config.selectedCustomModel?.apiFormat == AI_API_FORMAT_ANTHROPIC
    }

    // Names the provider in HTTP error messages, preferring the custom model's label over the
    // configured provider name.
    private fun errorProviderLabel(config: AIConfig): String {
        return config.selectedCustomModel?.let(::customModelProviderLabel) ?: config.providerName
    }

    // Blocking request used by every non-streaming call; it reads the whole body and extracts the
    // reply text for the selected format.
    private fun executeCompletionDetailed(config: AIConfig, payload: JSONObject): CompletionResult {
        val request = buildRequest(config, payload, stream = false)
        val useAnthropic = isAnthropicRequest(config)
        return try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val detail = extractErrorMessage(body)
                    return@use CompletionResult(
                        errorMessage = aiHttpErrorMessage(
                            errorProviderLabel(config),
                            response.code,
                            detail
                        ),
                        statusCode = response.code
                    )
                }
                if (body.isBlank()) {
                    return@use CompletionResult(errorMessage = "服务端返回为空。")
                }
                val json = JSONObject(body)
                // The Anthropic content array is wrapped in a new object so the same extractor can
                // join its text blocks.
                val text = if (useAnthropic) {
                    json.optJSONArray("content")?.let { content ->
                        extractTextContent(JSONObject().put("content", content), "content")
                    }
                } else {
                    // Only the first choice's message is read; any further choices are ignored.
                    val choice = json.optJSONArray("choices")?.optJSONObject(0)
                    choice?.optJSONObject("message")?.let { message -> extractTextContent(message, "content") }
                }
                CompletionResult(
                    content = text?.takeIf { it.isNotBlank() },
                    errorMessage = if (text.isNullOrBlank()) {
                        "模型未返回正文内容。"
                    } else {
                        null
                    }
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (throwable: Throwable) {
            CompletionResult(errorMessage = requestFailureMessage(throwable))
        }
    }

    // SocketTimeoutException is a subclass of IOException, so it must be matched first to get the
    // timeout-specific message.
    private fun requestFailureMessage(error: Throwable): String {
        return when (error) {
            is SocketTimeoutException -> "原因：请求超时，当前模型生成较慢或网络响应超时。\n解决办法：请检查网络，稍后重试。"
            is IOException -> "原因：网络连接失败或连接中断。\n解决办法：请检查网络和 API 地址，恢复连接后重试。"
            else -> "原因：${error.message ?: "请求失败。"}\n解决办法：请检查模型配置并稍后重试。"
        }
    }

    // Normalizes a content value that may be a string, an object or an array of parts into trimmed
    // text, returning null for missing, JSON null, blank or literal "null" values.
    private fun extractTextContent(json: JSONObject, key: String): String? {
        val value = json.opt(key) ?: return null
        if (value == JSONObject.NULL) return null
        val raw = when (value) {
            is org.json.JSONArray -> buildString {
                for (index in 0 until value.length()) {
                    when (val item = value.opt(index)) {
                        is JSONObject -> {
                            // An object part with both text and content fields contributes both,
                            // joined with no separator.
                            item.optString("text").trim().takeIf { it.isNotBlank() }?.let(::append)
                            item.optString("content").trim().takeIf { it.isNotBlank() }?.let(::append)
                        }
                        null -> Unit
                        else -> append(item.toString())
                    }
                }
            }
            is JSONObject -> value.optString("text").ifBlank { value.optString("content") }
            else -> value.toString()
        }.trim()
        return raw.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
    }

    // Unlike extractTextContent, this keeps whitespace untouched so spaces and newlines between
    // streamed chunks survive, and it prefers text over content when both are present.
    private fun extractStreamingTextContent(json: JSONObject, key: String): String? {
        val value = json.opt(key) ?: return null
        if (value == JSONObject.NULL) return null
        val raw = when (value) {
            is org.json.JSONArray -> buildString {
                for (index in 0 until value.length()) {
                    when (val item = value.opt(index)) {
                        is JSONObject -> when {
                            item.has("text") -> append(item.optString("text"))
                            item.has("content") -> append(item.optString("content"))
                        }
                        null -> Unit
                        else -> append(item.toString())
                    }
                }
            }
            is JSONObject -> when {
                value.has("text") -> value.optString("text")
                else -> value.optString("content")
            }
            else -> value.toString()
        }
        // Empty strings pass through here; the streaming loop appends them without effect.
        return raw.takeIf { !it.equals("null", ignoreCase = true) }
    }

    // Only text deltas inside content-block delta events carry reply text; every other Anthropic
    // event type yields null and is skipped.
    private fun extractAnthropicStreamingText(json: JSONObject): String? {
        if (json.optString("type") != "content_block_delta") return null
        val delta = json.optJSONObject("delta") ?: return null
        if (delta.optString("type") != "text_delta") return null
        return delta.optString("text").takeIf { it.isNotEmpty() }
    }

    // Tries three ways to find a JSON object: the whole text, the first fenced code block, and
    // then the span from the first opening brace to the last closing brace.
    private fun normalizeJsonContent(content: String?): String? {
        val text = content?.trim().orEmpty()
        if (text.isBlank()) return null
        validJsonObjectOrNull(text)?.let { return it }
        // For a reply like "Here:\n```json\n{\"a\":1}\n```", the captured group is the object
        // inside the fence.
        Regex("```(?:json)?\\s*([\\s\\S]*?)```", RegexOption.IGNORE_CASE)
            .find(text)
            ?.groupValues
            ?.getOrNull(1)
            ?.let { validJsonObjectOrNull(it)?.let { json -> return json } }
        // For "Result: {\"a\":1} done", the span from index of the first brace to the last one
        // parses as an object.
        val firstBrace = text.indexOf('{')
        val lastBrace = text.lastIndexOf('}')
        if (firstBrace >= 0 && firstBrace < lastBrace) {
            validJsonObjectOrNull(text.substring(firstBrace, lastBrace + 1))?.let { return it }
        }
        return null
    }

    // Accepts only a JSON object, not an array, and returns it re-serialized by JSONObject in
    // compact form instead of the model's original text.
    private fun validJsonObjectOrNull(text: String): String? {
        val trimmed = text.trim()
        if (trimmed.isBlank()) return null
        return runCatching { JSONObject(trimmed).toString() }.getOrNull()
    }

    // Prefers error.message, then a top-level message, and falls back to the raw trimmed body when
    // it is not JSON or has neither field.
    private fun extractErrorMessage(body: String): String? {
        if (body.isBlank()) return null
        return runCatching {
            val json = JSONObject(body)
            json.optJSONObject("error")?.optString("message")?.trim()?.takeIf { it.isNotBlank() }
                ?: json.optString("message").trim().takeIf { it.isNotBlank() }
        }.getOrNull() ?: body.trim().takeIf { it.isNotBlank() }
    }
}

// Builds the "原因…\n解决办法…" message for a non-2xx AI response; the server's detail is appended
// to the reason when it is not blank.
private fun aiHttpErrorMessage(label: String, code: Int, detail: String?): String {
    // The 401 and 403 codes share one message, and any 5xx code falls into the server-error case.
    val reason = when (code) {
        401, 403 -> "$label 拒绝请求（HTTP $code），API Key 无效或没有访问该模型的权限。"
        402 -> "$label 账户余额不足（HTTP $code）。"
        404 -> "$label 找不到请求的模型或接口地址（HTTP $code）。"
        429 -> "$label 请求过于频繁或已超出限额（HTTP $code）。"
        in 500..599 -> "$label 服务端异常（HTTP $code）。"
        else -> "$label 请求失败（HTTP $code）。"
    }
    // The solution text is chosen by the same code groups as the reason, so both parts of the
    // message always match.
    val solution = when (code) {
        401, 403 -> "请在“大模型设置”中检查 API Key 是否正确、是否已开通该模型的权限。"
        402 -> "请前往服务商平台充值后重试。"
        404 -> "请检查模型名称和 API 地址是否正确。"
        429 -> "请稍后重试，或降低请求频率。"
        in 500..599 -> "请稍后重试，若持续出现，请更换模型或联系服务商。"
        else -> "请检查模型配置并稍后重试。"
    }
    // For example, code 429 with detail "rate limited" gives the reason text followed by the
    // server detail, a newline, and then the retry advice.
    val detailText = detail?.trim()?.takeIf { it.isNotBlank() }?.let { "服务端信息：$it" }.orEmpty()
    return "原因：$reason$detailText\n解决办法：$solution"
}
