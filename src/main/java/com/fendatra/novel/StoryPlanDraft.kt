/*
 * Holds one story-plan draft as an immutable value: the requested inputs, the generated plan text
 * and outline blocks, and the flags, status text and log used to follow generation progress.
 */
package com.fendatra.novel

/**
 * Every property has a default, so StoryPlanDraft() gives an empty draft planned at 12 chapters of
 * 2500 words, in STORY_PLAN_PHASE_IDLE with no error. As a data class, it is changed through
 * copy(). runLog defaults to an empty list but its type allows null, so readers must handle null.
 */
data class StoryPlanDraft(
    val taskId: String = "",
    val title: String = "",
    val genre: String = "都市玄幻",
    val plannedChapters: Int = 12,
    val targetWordsPerChapter: Int = 2500,
    val requestedSummary: String = "",
    val requestedCharacterProfile: String = "",
    val requestedWorldview: String = "",
    val requestedWritingStyle: String = "",
    val requestedCustomWritingStyle: String = "",
    val requestedAudience: String = "",
    val requestedTags: List<String> = emptyList(),
    val streamText: String = "",
    val summary: String = "",
    val characterProfile: String = "",
    val worldview: String = "",
    val masterOutline: String = "",
    val chapterOutlineBlocks: List<String> = emptyList(),
    val hooks: String = "",
    val memory: String = "",
    val storyMainline: String = "",
    val endingPlan: String = "",
    val characterArcs: String = "",
    val coreForeshadowing: String = "",
    val extraNotes: String = "",
    val lightOutlineCache: List<StructuredChapterOutline> = emptyList(),
    val generationPhase: String = STORY_PLAN_PHASE_IDLE,
    val resumeAvailable: Boolean = false,
    val isGenerating: Boolean = false,
    val readyToImport: Boolean = false,
    val statusText: String = "",
    val runLog: List<String>? = emptyList(),
    val errorMessage: String? = null
)
