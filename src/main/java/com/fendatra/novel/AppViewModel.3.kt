package com.fendatra.novel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class AppViewModel(
    application: Application,
    private val repository: LocalDatabaseRepository,
) : AndroidViewModel(application) {
    private var storyPlanJob: Job? = null
    private var persistJob: Job? = null

    internal var hasLoadedPersistedState = false

    fun submitCreateWork(): String? {
        val draft = createWorkDraft
        // Returns a message for the first failed check, or null once planning has started.
        if (draft.genrePrimary.isBlank()) return "请选择作品类型"
        if (draft.backgroundTags.isEmpty() && draft.characterTags.isEmpty()) return "请选择作品标签"
        if (draft.targetWordsPerChapter !in 500..10000) return "章节字数需在500至10000字之间"
        val genre = if (draft.genreSecondary.isBlank()) {
            draft.genrePrimary
        } else {
            "${draft.genrePrimary}·${draft.genreSecondary}"
        }
        val summary = buildString {
            // The two leading blank lines separate this block from the user's trimmed summary it
            // is appended to.
            appendLine()
            appendLine()
            appendLine("【创作要求】")
            appendLine("频道：${draft.audience.channelTone}")
            if (draft.backgroundTags.isNotEmpty()) {
                appendLine("背景标签：${draft.backgroundTags.joinToString("、")}")
            }
            if (draft.characterTags.isNotEmpty()) {
                appendLine("人物标签：${draft.characterTags.joinToString("、")}")
            }
            val styleTemplate = WritingStyleCatalog.template(draft.writingStyle)
            if (styleTemplate.isNotBlank()) {
                appendLine("文风要求（必须严格遵守）：")
                appendLine(styleTemplate)
            } else if (draft.writingStyle.isNotBlank()) {
                appendLine("文风要求：${draft.writingStyle}")
            }
            if (draft.customWritingStyle.isNotBlank()) {
                appendLine("自定义文风要求（与上述风格冲突时以本要求为准）：")
                appendLine(draft.customWritingStyle)
            }
            appendLine("篇幅定位：${draft.length.label}（${draft.length.wordRange}），共 ${draft.plannedChapters} 章")
            // append rather than appendLine, so the text has no trailing newline.
            append("单章目标字数：${draft.targetWordsPerChapter} 字")
        }
        val characterSetup = formatCreationCharacters(
            characterCategories = draft.characterCategories,
            characters = draft.characters,
        )
        // Cancels any running planning job before the draft it works on is replaced.
        storyPlanJob?.cancel()
        setStoryPlanDraft(
            StoryPlanDraft(
                sessionId = "story-plan-${System.currentTimeMillis()}",
                title = draft.title.trim().ifBlank { "未命名作品" },
                genre = genre,
                plannedChapters = draft.plannedChapters.coerceIn(1, 999),
                targetWordsPerChapter = draft.targetWordsPerChapter.coerceIn(500, 10000),
                userIntent = draft.summary.trim() + summary,
                characterSetup = characterSetup.trim(),
                styleReferenceText = "",
                writingStyle = draft.writingStyle.trim(),
                customWritingStyle = draft.customWritingStyle.trim(),
                audience = draft.audience.label,
                selectedTags = draft.backgroundTags + draft.characterTags,
                stage = "idle",
                statusMessage = "点击「生成大纲」开始生成，生成过程会分章保存，中断后可继续。",
            ),
        )
        setDialog(RootDialog.StoryPlanning)
        resumeStoryPlanningInViewModelScope()
        return null
    }

    internal fun persistAsync() {
        // Nothing is written until hasLoadedPersistedState is set, so state is never saved before
        // it has been loaded.
        if (!hasLoadedPersistedState) return
        persistJob?.cancel()
        // 取消上一次未完成的保存，延迟后在 IO 线程写入
        persistJob = viewModelScope.launch(Dispatchers.IO) {
            delay(200)
            try {
                repository.saveAppState(currentPersistedState())
            } catch (error: Throwable) {
                Log.e("AppViewModel", "保存本地数据失败", error)
            }
        }
    }

    fun flushPersistedStateNow() {
        if (!hasLoadedPersistedState) return
        // Drops any pending debounced save so it cannot run after this write. The state is read on
        // the caller's thread, then runBlocking holds that thread until the write finishes.
        // Failures are logged, not rethrown.
        persistJob?.cancel()
        try {
            val state = currentPersistedState()
            runBlocking(Dispatchers.IO) {
                repository.saveAppState(state)
            }
        } catch (error: Throwable) {
            Log.e("AppViewModel", "同步保存本地数据失败", error)
        }
    }

    private fun currentPersistedState(): PersistedAppState {
        return toPersistedAppState(
            themeMode,
            selectedNovelId,
            selectedChapterId,
            selectedBookstoreId,
            novels,
            characters,
            outlines,
            inspirations,
            profile,
            aiMessages,
            storyPlan,
            aiConfig,
            licenseCache,
            fourDimMemories,
        )
    }

    internal fun setStoryPlanDraft(draft: StoryPlanDraft, persist: Boolean = true) {
        storyPlan = draft
        if (persist) persistAsync()
    }

    private fun appendStoryPlanLog(stage: String, message: String) {
        val text = message.trim()
        // Blank messages are dropped without logging.
        if (text.isBlank()) return
        val line = if (stage.isBlank()) text else "[$stage] $text"
        // A null log counts as empty, and only the newest 300 lines are kept.
        val next = storyPlan.runLog.orEmpty().plus(line).takeLast(300)
        setStoryPlanDraft(storyPlan.copy(runLog = next))
    }

    private suspend fun animateStoryPlanDraft(
        targetDraft: StoryPlanDraft,
        chunkSize: Int = 60,
        frameDelayMs: Long = 16,
    ) {
        val currentDraft = storyPlan
        val targetText = targetDraft.streamText
        val currentText = currentDraft.streamText

        if (targetText == currentText) {
            setStoryPlanDraft(targetDraft)
            return
        }

        // Only the text after the shared prefix is animated. For example, current "abc" and target
        // "abdef" share "ab", so "def" is revealed in chunks.
        val commonPrefix = currentText.commonPrefixWith(targetText)
        // Intermediate frames are not persisted. Only the final call below saves the full target.
        setStoryPlanDraft(targetDraft.copy(streamText = commonPrefix), persist = false)

        var runningText = commonPrefix
        targetText.removePrefix(commonPrefix)
            .chunked(chunkSize)
            .forEach { chunk ->
                currentCoroutineContext().ensureActive()
                delay(frameDelayMs)
                runningText += chunk
                setStoryPlanDraft(
                    targetDraft.copy(streamText = runningText),
                    persist = false,
                )
            }

        setStoryPlanDraft(targetDraft)
    }

    private fun currentStoryPlanHasRecoverableProgress(plan: StoryPlanDraft = storyPlan): Boolean {
        // Any one non-empty field counts as progress that can be resumed.
        return plan.streamText.isNotBlank() ||
            plan.summary.isNotBlank() ||
            plan.chapterOutlineBlocks.isNotEmpty() ||
            plan.lightOutlineCache.isNotEmpty() ||
            plan.storyMainline.isNotBlank()
    }

    private fun randomCoverPreset(): CoverPreset {
        val presets = CoverPreset.values()
        return presets[Random.nextInt(presets.size)]
    }
}
