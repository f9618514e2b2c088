/*
 * Converts the app's in-memory writing data to and from a flat persisted form: a novel tree of
 * volumes and chapters, plus character cards, outlines, inspirations, the user profile, chat
 * history, the story plan, AI settings, license details and per-key four-dimension memories.
 * Saving goes through toPersistedAppState and loading through toRestoredAppState, and a value
 * should survive the round trip. Enums are stored by constant name and colours as raw bits. On
 * load, unknown enum names, missing optional sections and nulls fall back to fixed defaults, so
 * partial or mismatched saved state still loads.
 */
package com.fendatra.novel

import androidx.compose.ui.graphics.Color

/**
 * Builds a PersistedAppState field by field from the live model objects, mapping each list element
 * to its persisted counterpart while keeping list order and the nesting of novels, volumes and
 * chapters. Enum fields such as the theme, cover and statuses are written as their constant names,
 * and the avatar colour as its packed bit pattern. The story plan is stored as the same draft
 * object. The license and AI settings are copied as they are. The memory map defaults to empty, so
 * callers that have no memories can omit it.
 */
fun toPersistedAppState(
    themeMode: ThemeMode,
    selectedNovelId: String,
    selectedChapterId: String,
    selectedBookstoreId: String,
    novels: List<Novel>,
    characters: List<CharacterCard>,
    outlines: List<OutlineMaterial>,
    inspirations: List<InspirationSnippet>,
    profile: UserProfile,
    aiMessages: List<AIChatMessage>,
    storyPlan: StoryPlanDraft,
    aiConfig: AIConfig,
    license: LicenseCache,
    fourDimMemories: Map<String, FourDimMemory> = emptyMap(),
): PersistedAppState = PersistedAppState(
    themeMode = themeMode.name,
    selectedNovelId = selectedNovelId,
    selectedChapterId = selectedChapterId,
    selectedBookstoreId = selectedBookstoreId,
    novels = novels.map { novel ->
        PersistedNovel(
            id = novel.id,
            title = novel.title,
            cover = novel.cover.name,
            genre = novel.genre,
            summary = novel.summary,
            worldview = novel.worldview,
            plannedChapters = novel.plannedChapters,
            status = novel.status.name,
            totalWords = novel.totalWords,
            updatedAt = novel.updatedAt,
            createdAt = novel.createdAt,
            author = novel.author,
            tags = novel.tags,
            volumes = novel.volumes.map { volume ->
                PersistedVolume(
                    id = volume.id,
                    title = volume.title,
                    chapters = volume.chapters.map { chapter ->
                        PersistedChapter(
                            id = chapter.id,
                            title = chapter.title,
                            content = chapter.content,
                            wordCount = chapter.wordCount,
                            status = chapter.status.name,
                            updatedAt = chapter.updatedAt,
                            order = chapter.order,
                            actualSummary = chapter.actualSummary
                        )
                    }
                )
            }
        )
    },
    characters = characters.map { card ->
        PersistedCharacterCard(
            id = card.id,
            novelId = card.novelId,
            novelTitle = card.novelTitle,
            name = card.name,
            role = card.role,
            identity = card.identity,
            personality = card.personality,
            appearance = card.appearance,
            relationship = card.relationship,
            quote = card.quote,
            ability = card.ability,
            avatarColorValue = card.avatarColor.value.toLong()
        )
    },
    outlines = outlines.map { material ->
        PersistedOutlineMaterial(
            id = material.id,
            novelId = material.novelId,
            type = material.type,
            title = material.title,
            content = material.content,
            tags = material.tags,
            updatedAt = material.updatedAt
        )
    },
    inspirations = inspirations.map { snippet ->
        PersistedInspirationSnippet(
            id = snippet.id,
            title = snippet.title,
            content = snippet.content,
            category = snippet.category,
            tags = snippet.tags,
            createdAt = snippet.createdAt
        )
    },
    profile = PersistedUserProfile(
        isLoggedIn = profile.isLoggedIn,
        isGuest = profile.isGuest,
        nickname = profile.nickname,
        phone = profile.phone,
        vipLevel = profile.vipLevel,
        quotaRemaining = profile.quotaRemaining,
        todayWords = profile.todayWords,
        totalWords = profile.totalWords,
        aiGenerationsCount = profile.aiGenerationsCount,
        streakDays = profile.streakDays,
        editorFontSize = profile.editorFontSize,
        todayWordsDate = profile.todayWordsDate,
        lastWriteDate = profile.lastWriteDate
    ),
    aiMessages = aiMessages.map { message ->
        PersistedAIChatMessage(
            id = message.id,
            role = message.role,
            content = message.content,
            timestamp = message.timestamp,
            agentName = message.agentName,
            isSavedToInspiration = message.isSavedToInspiration
        )
    },
    storyPlan = storyPlan,
    aiConfig = PersistedAIConfig(
        providerName = aiConfig.providerName,
        baseUrl = aiConfig.baseUrl,
        model = aiConfig.model,
        apiKey = aiConfig.apiKey,
        apiKeysByProvider = aiConfig.apiKeysByProvider,
        memoryMode = aiConfig.memoryMode,
        systemPrompt = aiConfig.systemPrompt,
        customModels = aiConfig.customModels
    ),
    license = PersistedLicenseCache(
        apiBase = license.apiBase,
        licenseKey = license.licenseKey,
        deviceFingerprint = license.deviceFingerprint,
        deviceName = license.deviceName,
        productName = license.productName,
        expiresAt = license.expiresAt,
        lastVerifiedAt = license.lastVerifiedAt,
        unbindUsed = license.unbindUsed,
        maxUnbinds = license.maxUnbinds
    ),
    // Only memories that hold at least one chapter are stored
    fourDimMemories = fourDimMemories
        .filterValues { it.chapters.isNotEmpty() },
)

/**
 * Rebuilds the live state from saved data, treating as optional every section that may be absent
 * and supplying defaults for it. Stored enum names that match no current constant fall back to
 * ThemeMode.LIGHT, CoverPreset.BLUE_PURPLE or NovelStatus.DRAFT and ChapterStatus.DRAFT. They do
 * not throw. A missing storyPlan becomes a new StoryPlanDraft, and a missing license becomes a
 * cache whose counters are 0 and whose text fields are blank. Memories with no chapters are
 * dropped again, as on save.
 */
fun PersistedAppState.toRestoredAppState(): RestoredAppState {
    // Computes the per-provider key map from three inputs: the saved map, the active provider name
    // and the single saved apiKey. Both the final apiKeysByProvider and the fallback key lookup
    // below use this merged map, not the raw saved one, so they read the same keys.
    val restoredApiKeysByProvider = mergeProviderApiKeys(
        aiConfig.apiKeysByProvider,
        aiConfig.providerName,
        aiConfig.apiKey
    )
    // The custom model list is restored unchanged. The same list is searched for the active model
    // and written back into the config.
    val restoredCustomModels = aiConfig.customModels
    // Looks up the saved model among the custom models. When it finds a match, that entry can
    // override the saved base URL and API key below. With no match, the provider-level values are
    // used.
    val selectedCustomModel = findCustomModel(restoredCustomModels, aiConfig.model)
    // Within the AI config, a matched custom model's baseUrl replaces the saved one. Its apiKey is
    // used only if it is not blank, and otherwise the key saved for the current provider is used.
    // A memoryMode that is not one of MEMORY_MODE_OPTIONS falls back to the first option. For
    // example, a saved mode that was removed from the options restores as the first listed mode.
    // The avatar colour bits go back through toULong, which undoes the toLong on save exactly,
    // even for values that became negative as a Long.
    return RestoredAppState(
        themeMode = enumValueOfOrDefault(themeMode, ThemeMode.LIGHT),
        selectedNovelId = selectedNovelId,
        selectedChapterId = selectedChapterId,
        selectedBookstoreId = selectedBookstoreId,
        novels = novels.map { novel ->
            Novel(
                id = novel.id,
                title = novel.title,
                cover = enumValueOfOrDefault(novel.cover, CoverPreset.BLUE_PURPLE),
                genre = novel.genre,
                summary = novel.summary,
                worldview = novel.worldview,
                plannedChapters = novel.plannedChapters,
                status = enumValueOfOrDefault(novel.status, NovelStatus.DRAFT),
                totalWords = novel.totalWords,
                updatedAt = novel.updatedAt,
                createdAt = novel.createdAt,
                author = novel.author,
                tags = novel.tags,
                volumes = novel.volumes.map { volume ->
                    Volume(
                        id = volume.id,
                        title = volume.title,
                        chapters = volume.chapters.map { chapter ->
                            Chapter(
                                id = chapter.id,
                                title = chapter.title,
                                content = chapter.content,
                                wordCount = chapter.wordCount,
                                status = enumValueOfOrDefault(chapter.status, ChapterStatus.DRAFT),
                                updatedAt = chapter.updatedAt,
                                order = chapter.order,
                                actualSummary = chapter.actualSummary
                            )
                        }
                    )
                }
            )
        },
        characters = characters.map { card ->
            CharacterCard(
                id = card.id,
                novelId = card.novelId,
                novelTitle = card.novelTitle,
                name = card.name,
                role = card.role,
                identity = card.identity,
                personality = card.personality,
                appearance = card.appearance,
                relationship = card.relationship,
                quote = card.quote,
                ability = card.ability ?: "",
                avatarColor = Color(card.avatarColorValue.toULong())
            )
        },
        outlines = outlines.map { material ->
            OutlineMaterial(
                id = material.id,
                novelId = material.novelId,
                type = material.type,
                title = material.title,
                content = material.content,
                tags = material.tags,
                updatedAt = material.updatedAt
            )
        },
        inspirations = inspirations.map { snippet ->
            InspirationSnippet(
                id = snippet.id,
                title = snippet.title,
                content = snippet.content,
                category = snippet.category,
                tags = snippet.tags,
                createdAt = snippet.createdAt
            )
        },
        profile = UserProfile(
            isLoggedIn = profile.isLoggedIn,
            isGuest = profile.isGuest,
            nickname = profile.nickname,
            phone = profile.phone,
            vipLevel = profile.vipLevel,
            quotaRemaining = profile.quotaRemaining,
            todayWords = profile.todayWords,
            totalWords = profile.totalWords,
            aiGenerationsCount = profile.aiGenerationsCount,
            streakDays = profile.streakDays,
            editorFontSize = profile.editorFontSize,
            todayWordsDate = profile.todayWordsDate ?: "",
            lastWriteDate = profile.lastWriteDate ?: ""
        ),
        aiMessages = aiMessages.map { message ->
            AIChatMessage(
                id = message.id,
                role = message.role,
                content = message.content,
                timestamp = message.timestamp,
                agentName = message.agentName,
                isSavedToInspiration = message.isSavedToInspiration
            )
        },
        storyPlan = storyPlan ?: StoryPlanDraft(),
        aiConfig = AIConfig(
            providerName = aiConfig.providerName,
            baseUrl = selectedCustomModel?.baseUrl ?: aiConfig.baseUrl,
            model = aiConfig.model,
            apiKey = selectedCustomModel?.apiKey?.takeIf { it.isNotBlank() }
                ?: savedApiKeyForProvider(restoredApiKeysByProvider, aiConfig.providerName, aiConfig.apiKey),
            apiKeysByProvider = restoredApiKeysByProvider,
            memoryMode = aiConfig.memoryMode.takeIf { it in MEMORY_MODE_OPTIONS } ?: MEMORY_MODE_OPTIONS.first(),
            systemPrompt = resolveSystemPrompt(aiConfig.systemPrompt),
            customModels = restoredCustomModels
        ),
        license = LicenseCache(
            apiBase = license?.apiBase ?: "https://license.example/api.php",
            licenseKey = license?.licenseKey ?: "",
            deviceFingerprint = license?.deviceFingerprint ?: "",
            deviceName = license?.deviceName ?: "",
            productName = license?.productName ?: "",
            expiresAt = license?.expiresAt ?: "",
            lastVerifiedAt = license?.lastVerifiedAt ?: "",
            unbindUsed = license?.unbindUsed ?: 0,
            maxUnbinds = license?.maxUnbinds ?: 0
        ),
        fourDimMemories = (fourDimMemories ?: emptyMap())
            .filterValues { it.chapters.isNotEmpty() },
    )
}

// Looks up an enum constant by name, falling back to the given default when none matches
private inline fun <reified T : Enum<T>> enumValueOfOrDefault(value: String, default: T): T =
    enumValues<T>().firstOrNull { it.name == value } ?: default
