package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

// This file shows part 15 of 34 of the AppViewModel class. This part builds the text
// summaries of story outlines, chapters and hooks, renders a full story plan, updates
// the story plan draft from a structured plan, and builds a story bible draft from a plan draft.
// Members used here but declared in other parts:
//   val storyPlan: StoryPlanDraft
//   suspend fun animateStoryPlanDraft(draft: StoryPlanDraft, ...)
//   private fun currentStoryPlanHasRecoverableProgress(plan: StoryPlanDraft): Boolean
//   private fun buildStoredChapterOutlineBlock(chapter: StructuredChapterOutline): String
//   private fun normalizeChapterTitle(title: String, order: Int): String
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private fun buildOutlineIndex(chapters: List<StructuredChapterOutline>): String {
        return chapters.sortedBy { it.chapterNo }.joinToString("\n\n") { chapter ->
            buildString {
                append("${normalizeChapterTitle(chapter.title, chapter.chapterNo)}\n")
                // A blank summary shows a placeholder, and the other blank fields are left out.
                // The trim drops the newline left behind when there is no hook.
                append("摘要：${chapter.summary.ifBlank { "待补充" }}\n")
                if (chapter.keyConflict.isNotBlank()) append("核心冲突：${chapter.keyConflict}\n")
                if (chapter.charactersInvolved.isNotBlank()) append("涉及角色：${chapter.charactersInvolved}\n")
                if (chapter.detailOutline.isNotBlank()) append("细纲：\n${chapter.detailOutline}\n")
                if (chapter.endingHook.isNotBlank()) append("尾钩：${chapter.endingHook}")
            }.trim()
        }
    }

    /**
     * Unlike the index, the summary, detail heading and hook lines are always written, even when
     * their values are blank.
     */
    private fun buildChapterOutlineBlock(chapter: StructuredChapterOutline): String {
        return buildString {
            append("${normalizeChapterTitle(chapter.title, chapter.chapterNo)}\n")
            append("- 本章摘要：${chapter.summary}\n")
            if (chapter.keyConflict.isNotBlank()) append("- 核心冲突：${chapter.keyConflict}\n")
            if (chapter.charactersInvolved.isNotBlank()) append("- 涉及角色：${chapter.charactersInvolved}\n")
            append("- 细纲：\n")
            if (chapter.detailOutline.isNotBlank()) append("${chapter.detailOutline}\n")
            append("- 章节尾钩：${chapter.endingHook}")
        }.trim()
    }

    /**
     * Chapters with blank hooks are skipped, so an empty or hookless list gives "".
     */
    private fun buildHooksSummary(chapters: List<StructuredChapterOutline>): String {
        return chapters.sortedBy { it.chapterNo }
            .filter { it.endingHook.isNotBlank() }
            .joinToString("\n") { chapter ->
                "${normalizeChapterTitle(chapter.title, chapter.chapterNo)}：${chapter.endingHook}"
            }
            .trim()
    }

    private fun renderStructuredStoryPlan(plan: StructuredStoryPlan): String {
        return """
            【故事简介】
            ${plan.summary}

            【角色设定】
            ${plan.characterProfile}

            【世界观】
            ${plan.worldview}

            【总纲】
            ${plan.masterOutline}

            【分章摘要】
            ${plan.chapterOutlines.sortedBy { it.chapterNo }.joinToString("\n\n") { buildStoredChapterOutlineBlock(it) }}

            【章节钩子】
            ${plan.hooks}

            【长期记忆】
            ${plan.memory}
        """.trimIndent()
    }

    private suspend fun updateStoryPlanDraftFromStructured(
        plan: StructuredStoryPlan,
        statusText: String,
        isGenerating: Boolean,
        readyToImport: Boolean
    ) {
        // The chapters are sorted once here, so the stored blocks and any derived hook summary
        // follow chapterNo whatever order the plan lists them in.
        val structuredChapters = plan.chapterOutlines.sortedBy { it.chapterNo }
        val hasDetailOutline = structuredChapters.any { it.detailOutline.isNotBlank() || it.endingHook.isNotBlank() }
        animateStoryPlanDraft(
            storyPlan.copy(
                renderedText = renderStructuredStoryPlan(plan),
                summary = plan.summary,
                characterProfile = plan.characterProfile,
                worldview = plan.worldview,
                masterOutline = plan.masterOutline,
                chapterOutlines = structuredChapters.map { buildStoredChapterOutlineBlock(it) },
                hooks = plan.hooks.ifBlank { buildHooksSummary(structuredChapters) },
                memory = plan.memory,
                generationPhase = when {
                    // readyToImport is checked first, so a finished plan reads "completed" even if
                    // isGenerating is still true. Without either flag the previous phase is kept.
                    readyToImport -> "completed"
                    // A single chapter with a detail outline or an ending hook is enough to report
                    // the detail phase.
                    isGenerating && hasDetailOutline -> "chapter_details"
                    isGenerating -> "light_outline"
                    else -> storyPlan.generationPhase
                },
                hasRecoverableProgress = if (readyToImport) {
                    false
                } else {
                    // This is judged on a copy that already holds the incoming summary and chapter
                    // blocks, not on the stale draft.
                    currentStoryPlanHasRecoverableProgress(
                        storyPlan.copy(
                            summary = plan.summary,
                            chapterOutlines = structuredChapters.map {
                                buildStoredChapterOutlineBlock(it)
                            },
                            storyMainline = storyPlan.storyMainline,
                            lightOutlineCache = storyPlan.lightOutlineCache
                        )
                    )
                },
                isGenerating = isGenerating,
                readyToImport = readyToImport,
                statusText = statusText
            )
        )
    }

    /**
     * The arguments are positional, so their order must match the StoryBibleDraft constructor.
     * worldview fills two slots.
     */
    private fun buildStoryBibleFromDraft(plan: StoryPlanDraft): StoryBibleDraft {
        return StoryBibleDraft(
            plan.summary,
            plan.storyMainline,
            plan.endingPlan,
            plan.characterArcs,
            plan.worldview,
            plan.coreForeshadowing,
            plan.extraNotes,
            plan.characterProfile,
            plan.worldview,
            plan.memory
        )
    }

}
