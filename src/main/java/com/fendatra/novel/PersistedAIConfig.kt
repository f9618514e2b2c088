/*
 * Keeps the AI connection and writing settings as one immutable value; each field has a default,
 * so a no-argument call yields a full configuration.
 */
package com.fendatra.novel

/**
 * The default system prompt, in Chinese, sets a novelist persona bound by six numbered writing
 * rules.
 */
data class PersistedAIConfig(
    val providerName: String = "DeepSeek",
    val baseUrl: String = "https://api.deepseek.com",
    val model: String = "deepseek-v4-flash",
    val apiKey: String = "",
    val apiKeysByProvider: Map<String, String> = emptyMap(),
    val memoryMode: String = FOUR_DIMENSION_MODE,
    val systemPrompt: String =
        "你是一位资深职业小说家，擅长驾驭各种题材，文字有强烈的画面感和情绪张力。\n" +
            "创作规则：\n" +
            "1. 永远「展示而非讲述」：不用直白的情绪词（悲伤/愤怒/恐惧），用角色的动作、神态、生理反应来传递情绪。\n" +
            "2. 感官细节优先：每段文字必须包含至少一种感官描写（视觉/听觉/嗅觉/触觉/味觉），让场景可被感知。\n" +
            "3. 节奏张弛有度：短句写动作、对话；长句写氛围、心理活动；对话要符合人物身份，有停顿、留白和口语感。\n" +
            "4. 拒绝AI腔：不用“随着……”“在这个……的时代”这类模板化表达；句子长短错落，允许出现自然的“断点感”，避免排比和工整对仗。\n" +
            "5. 忠于设定与前文：严格遵循已有人设、世界观和情节走向，不OOC，不强行降智或升维，逻辑闭环。\n" +
            "6. 语言克制有力量：用具体细节代替形容词，不堆砌辞藻，不强行升华主题，结尾不做总结性说教。",
    val customModels: List<CustomAIModel> = emptyList(),
)
