package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlin.random.Random

class AppViewModel(
    application: Application,
    private val aiClient: AIClient
) : AndroidViewModel(application) {
    suspend fun testAIConnection(
        providerName: String,
        model: String,
        apiKey: String,
        baseUrl: String,
        memoryMode: String,
        systemPrompt: String,
        customModels: List<CustomAIModel>
    ): String? {
        val preset = aiProviderPreset(providerName)
        val customModel = findCustomModel(customModels, model)
        val versionLabel = customModel?.displayName ?: preset.providerName
        // An unknown memory mode falls back to the first listed option.
        val effectiveMemoryMode = memoryMode.takeIf { it in MEMORY_MODE_OPTIONS } ?: MEMORY_MODE_OPTIONS.first()
        val effectivePrompt = systemPrompt.trim().ifBlank {
            "你是一位资深职业小说家，擅长驾驭各种题材，文字有强烈的画面感和情绪张力。\n" +
                "创作规则：\n" +
                "1. 永远「展示而非讲述」：不用直白的情绪词（悲伤/愤怒/恐惧），用角色的动作、神态、生理反应来传递情绪。\n" +
                "2. 感官细节优先：每段文字必须包含至少一种感官描写（视觉/听觉/嗅觉/触觉/味觉），让场景可被感知。\n" +
                "3. 节奏张弛有度：短句写动作、对话；长句写氛围、心理活动；对话要符合人物身份，有停顿、留白和口语感。\n" +
                "4. 拒绝AI腔：不用“随着……”“在这个……的时代”这类模板化表达；句子长短错落，允许出现自然的“断点感”，避免排比和工整对仗。\n" +
                "5. 忠于设定与前文：严格遵循已有人设、世界观和情节走向，不OOC，不强行降智或升维，逻辑闭环。\n" +
                "6. 语言克制有力量：用具体细节代替形容词，不堆砌辞藻，不强行升华主题，结尾不做总结性说教。"
        }
        // A custom model keeps the currently configured provider and uses its own base URL.
        val config = if (customModel != null) {
            // The base URL and display name come from the custom model as they are, without
            // trimming or defaults.
            AIConfig(
                providerName = aiConfig.providerName,
                baseUrl = customModel.baseUrl,
                model = customModel.displayName,
                apiKey = apiKey.trim(),
                thinkingMode = "关闭",
                memoryMode = effectiveMemoryMode,
                systemPrompt = effectivePrompt,
                customModels = customModels
            )
        } else {
            AIConfig(
                providerName = preset.providerName,
                baseUrl = baseUrl.trim().ifBlank { defaultBaseUrlForProvider(preset.providerName) },
                model = model.ifBlank { defaultModelForProvider(preset.providerName) },
                apiKey = apiKey.trim(),
                thinkingMode = "关闭",
                memoryMode = effectiveMemoryMode,
                systemPrompt = effectivePrompt,
                customModels = customModels
            )
        }
        // The key is checked after trimming, so a whitespace-only key fails here without any
        // request.
        if (config.apiKey.isBlank()) {
            showAIFailure("原因：未配置 API Key。\n解决办法：请先输入 $versionLabel API Key。")
            return null
        }
        val result: AIClient.CompletionResult = aiClient.testConnection(config)
        // Success needs no error and non-empty content. Any other result returns null, and no
        // failure message is shown here.
        return if (result.errorMessage.isNullOrBlank() && !result.content.isNullOrBlank()) {
                "$versionLabel 连接成功。"
            } else {
                null
            }
    }

    suspend fun createNovelAndStartWriting(
        title: String,
        genre: String,
        summary: String,
        worldview: String,
        cover: CoverPreset,
        plannedChapters: Int,
        characterProfile: String
    ): String {
        val newNovel = addNewNovel(
            title,
            genre,
            summary,
            worldview,
            cover,
            plannedChapters,
            characterProfile
        )
        // Without a first chapter the method returns before recording usage or calling the AI.
        val firstChapter = newNovel.volumes.firstOrNull()?.chapters?.firstOrNull()
            ?: return "作品已创建，可以继续补充内容。"
        recordAIUsage()
        val generated = requestAIText(
            systemPrompt = "你是专业中文网文策划与写作助手。请直接输出可用于小说正文的第一章内容，风格要有网文张力、冲突与钩子，不要输出解释。",
            userPrompt = """
                请根据下面信息，直接创作小说第一章正文，字数控制在 800-1200 字。
                书名：${newNovel.title}
                题材：$genre
                简介：$summary
                角色设定：$characterProfile
                世界观：$worldview
                要求：
                1. 直接输出正文。
                2. 开头 3 段就出现强冲突或强悬念。
                3. 结尾留下明确尾钩，方便继续连载。
            """.trimIndent()
        )
        updateChapterContent(
            newNovel.id,
            firstChapter.id,
            "第 1 章 AI 生成开篇",
            generated
        )
        // A character profile alone does not create an outline. Summary or worldview must be
        // present.
        if (summary.isNotBlank() || worldview.isNotBlank()) {
            addOutline(
                OutlineMaterial(
                    "out-${System.currentTimeMillis()}",
                    newNovel.id,
                    "ai_seed",
                    "《${newNovel.title}》AI 创作设定摘要",
                    buildString {
                        if (summary.isNotBlank()) appendLine("故事简介：$summary")
                        if (worldview.isNotBlank()) appendLine("世界观：$worldview")
                        if (characterProfile.isNotBlank()) append("核心角色：$characterProfile")
                    }.trim(),
                    listOf("AI 开书", genre),
                    "刚刚"
                )
            )
        }
        // This reports the configured model, not necessarily the one that generated the text.
        return "已使用 ${aiConfig.model} 生成第一章，小说已保存到手机本地数据库。"
    }

    fun createNovelAndStartWritingInViewModelScope(
        title: String,
        genre: String,
        summary: String,
        worldview: String,
        cover: CoverPreset,
        plannedChapters: Int,
        characterProfile: String,
        onComplete: (String) -> Unit
    ) {
        // If the ViewModel is cleared first, the coroutine is cancelled and onComplete is never
        // called.
        viewModelScope.launch {
            onComplete(
                createNovelAndStartWriting(
                    title,
                    genre,
                    summary,
                    worldview,
                    cover,
                    plannedChapters,
                    characterProfile
                )
            )
        }
    }

    fun addNewChapter(novelId: String, title: String? = null): Chapter? {
        val novel = novels.firstOrNull { it.id == novelId } ?: return null
        // Order is taken across every volume, and 0 when there are none, so the first chapter gets
        // 1. For example, orders 1, 2 and 5 give 6.
        val currentMax = novel.volumes.flatMap { it.chapters }.maxOfOrNull { it.order } ?: 0
        val nextChapterNumber = currentMax + 1
        // Chapter numbers are capped at 999. Past that, this returns null before anything is
        // built, selected or persisted.
        if (nextChapterNumber > 999) return null
        // Random.nextInt excludes its upper bound, so the suffix is 1000..9998. This separates ids
        // made in the same millisecond.
        val newChapter = Chapter(
            "chap-${System.currentTimeMillis()}-${Random.nextInt(1000, 9999)}",
            title ?: "第 $nextChapterNumber 章 待拟标题",
            "",
            0,
            ChapterStatus.DRAFT,
            "刚刚",
            nextChapterNumber
        )
        novels = novels.map { currentNovel ->
            if (currentNovel.id != novelId) return@map currentNovel
            // Planned chapters only grow, and never past 999. With 30 planned, chapter 31 raises
            // it to 31, while chapter 12 leaves it at 30.
            currentNovel.copy(
                plannedChapters = (maxOf(currentNovel.plannedChapters, nextChapterNumber)).coerceAtMost(999),
                lastUpdated = "刚刚",
                volumes = if (currentNovel.volumes.isEmpty()) {
                    listOf(Volume("vol-${System.currentTimeMillis()}", "正文", listOf(newChapter)))
                } else {
                    // The chapter is always appended to the first volume, even when the highest
                    // order came from a later one.
                    currentNovel.volumes.mapIndexed { index, volume ->
                        if (index == 0) volume.copy(chapters = volume.chapters + newChapter) else volume
                    }
                }
            )
        }
        selectedChapterId = newChapter.id
        persistAsync()
        return newChapter
    }
}
