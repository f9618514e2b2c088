/*
 * Describes one provider: its name, default base URL, docs page and model names.
 */
package com.fendatra.novel

data class AIProviderPreset(
    val providerName: String,
    val defaultBaseUrl: String,
    val docsUrl: String,
    val models: List<String>,
)
