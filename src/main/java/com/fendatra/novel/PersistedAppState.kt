/*
 * Bundles all saved app state into one immutable value: theme and selected ids as strings, content
 * lists, profile and AI chat messages.
 */
package com.fendatra.novel

/**
 * The last four fields have defaults, so callers may omit them; license and fourDimMemories still
 * accept null.
 */
data class PersistedAppState(
    val themeMode: String,
    val selectedNovelId: String,
    val selectedChapterId: String,
    val selectedBookstoreId: String,
    val novels: List<PersistedNovel>,
    val characters: List<PersistedCharacterCard>,
    val outlines: List<PersistedOutlineMaterial>,
    val inspirations: List<PersistedInspirationSnippet>,
    val profile: PersistedUserProfile,
    val aiMessages: List<PersistedAIChatMessage>,
    val storyPlan: StoryPlanDraft? = null,
    val aiConfig: PersistedAIConfig = PersistedAIConfig(),
    val license: PersistedLicenseCache? = PersistedLicenseCache(),
    val fourDimMemories: Map<String, FourDimMemory>? = emptyMap(),
)
