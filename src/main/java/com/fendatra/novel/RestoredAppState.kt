/*
 * Bundles theme, selected ids, novel content lists, profile, AI chat, plan, AI config and license
 * into one immutable value with generated equality and copy.
 */
package com.fendatra.novel

/**
 * Only fourDimMemories has a default, an empty map, so callers may omit it.
 */
data class RestoredAppState(
    val themeMode: ThemeMode,
    val selectedNovelId: String,
    val selectedChapterId: String,
    val selectedBookstoreId: String,
    val novels: List<Novel>,
    val characters: List<CharacterCard>,
    val outlines: List<OutlineMaterial>,
    val inspirations: List<InspirationSnippet>,
    val profile: UserProfile,
    val aiMessages: List<AIChatMessage>,
    val storyPlan: StoryPlanDraft,
    val aiConfig: AIConfig,
    val license: LicenseCache,
    val fourDimMemories: Map<String, FourDimMemory> = emptyMap()
)
