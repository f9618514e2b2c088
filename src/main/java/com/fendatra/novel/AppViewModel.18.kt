package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Part of the AppViewModel class: stopping, resuming, closing and discarding the temporary
// story-planning session, plus a helper that pulls a labelled field out of a text block.
class AppViewModel(application: Application) : AndroidViewModel(application) {

    private var storyPlanJob: Job? = null

    /**
     * Unlike closing, stopping throws away the whole draft.
     */
    fun stopStoryPlanningGeneration() {
        storyPlanJob?.cancel()
        setStoryPlanDraft(StoryPlanDraft())
        setDialog(RootDialog.None)
    }

    fun resumeStoryPlanningInViewModelScope() {
        val current = storyPlan
        if (current.title.isBlank()) {
            return
        }
        if (!ensureSoftwareLicenseDialogForAiEntry()) {
            return
        }
        if (!ensureApiKeyConfigured()) {
            return
        }

        // Any earlier run is cancelled first, so only one build writes to the draft at a time.
        storyPlanJob?.cancel()
        val hasExistingOutline = current.chapterOutlineBlocks.isNotEmpty()
        val hasDraftSettings = current.summary.isNotBlank()
        val resumeText = if (hasExistingOutline || hasDraftSettings) {
            "正在读取本地临时策划草稿，继续生成..."
        } else {
            "正在生成临时策划草稿：基础设定 -> 分章摘要 -> 完成后导入创作库..."
        }
        setStoryPlanDraft(
            current.copy(
                canResume = true,
                isGenerating = true,
                readyToImport = false,
                status = resumeText
            )
        )
        appendStoryPlanLog(
            if (hasExistingOutline || hasDraftSettings) "续跑" else "任务",
            if (hasExistingOutline) {
                "检测到已生成 ${current.chapterOutlineBlocks.size} 章，将从第 ${current.chapterOutlineBlocks.size + 1} 章继续。"
            } else if (hasDraftSettings) {
                "检测到已保存的小说设定，将从分章摘要继续生成。"
            } else {
                "已创建策划任务，开始生成小说设定与章节大纲。"
            }
        )
        setDialog(RootDialog.StoryPlanning)
        storyPlanJob = viewModelScope.launch {
            val failedResumeText = "续跑失败，请稍后重试。"
            recordAIUsage()
            val buildResult = try {
                buildStructuredStoryPlan(
                    title = current.title,
                    genre = current.genre,
                    summary = current.requestedSummary.ifBlank { current.summary },
                    worldview = current.requestedWorldview.ifBlank { current.worldview },
                    plannedChapters = current.plannedChapters,
                    targetWordsPerChapter = current.targetWordsPerChapter,
                    characterProfile = current.requestedCharacterProfile.ifBlank { current.characterProfile }
                )
            } catch (e: CancellationException) {
                // Cancellation leaves without touching the draft, because stop, close and discard
                // have already written their own state. This catch must stay ahead of the
                // Throwable catch, or a cancelled run would be recorded as a failure.
                return@launch
            } catch (e: Throwable) {
                StoryPlanBuildResult(
                    errorMessage = e.message ?: failedResumeText
                )
            }

            if (buildResult.plan == null) {
                // This re-reads storyPlan rather than using `current`, so progress saved while the
                // build ran is kept and decides whether resuming stays possible.
                val failedDraft = storyPlan.copy(
                    generationPhase = "failed",
                    canResume = currentStoryPlanHasRecoverableProgress(),
                    isGenerating = false,
                    readyToImport = false,
                    status = "继续生成失败，已保留当前临时策划草稿。",
                    errorMessage = buildResult.errorMessage ?: failedResumeText
                )
                setStoryPlanDraft(failedDraft)
                appendStoryPlanLog(
                    "失败",
                    buildResult.errorMessage ?: failedResumeText
                )
                // Each failure gets a new sequence value, even when the message repeats.
                storyPlanErrorSeq += 1
                showAIFailure(storyPlan.errorMessage ?: "")
                return@launch
            }

            val generatedPlan = buildResult.plan
            updateStoryPlanDraftFromStructured(
                plan = generatedPlan,
                statusText = "临时策划草稿生成完成，确认后可导入创作库。",
                isGenerating = false,
                readyToImport = true
            )
            // This rereads the draft after the structured update and forces the completed flags,
            // so a finished plan cannot be resumed again.
            setStoryPlanDraft(
                storyPlan.copy(
                    generationPhase = "completed",
                    canResume = false,
                    isGenerating = false,
                    readyToImport = true,
                    errorMessage = null
                )
            )
            appendStoryPlanLog(
                "完成",
                "小说设定和章节大纲已全部生成并保存，可点击「导入创作库」。"
            )
        }
    }

    fun closeStoryPlanning() {
        storyPlanJob?.cancel()
        // isGenerating is captured before the draft is overwritten below, so the pause entry is
        // logged only if a run was actually in progress.
        val generating = storyPlan.isGenerating
        if (storyPlan.title.isBlank()) {
            setStoryPlanDraft(StoryPlanDraft())
            setDialog(RootDialog.None)
            return
        }
        // A finished plan is left unchanged and only persisted, so it can still be imported later.
        if (storyPlan.readyToImport) {
            setDialog(RootDialog.None)
            persistAsync()
            return
        }
        val pausedDraft = storyPlan.copy(
            generationPhase = "paused",
            canResume = currentStoryPlanHasRecoverableProgress(),
            isGenerating = false,
            readyToImport = false,
            status = if (currentStoryPlanHasRecoverableProgress()) {
                "当前临时策划草稿已保存到本地，可稍后继续生成。"
            } else {
                "本次生成已取消。"
            }
        )
        setStoryPlanDraft(pausedDraft)
        if (generating) {
            appendStoryPlanLog(
                "暂停",
                "已关闭策划窗口，当前进度已保存，可稍后继续。"
            )
        }
        setDialog(RootDialog.None)
    }

    fun discardStoryPlanning() {
        storyPlanJob?.cancel()
        setStoryPlanDraft(StoryPlanDraft())
        setDialog(RootDialog.None)
    }

    /**
     * Labels are tried in order and the first non-blank value wins. The value runs to the end of
     * the line, so "Role: captain\nAge: 20" with label "Role" gives "captain". The result is empty
     * when no label matches.
     */
    private fun extractProfileField(block: String, vararg labels: String): String {
        labels.forEach { label ->
            val match = Regex("$label[：:]\\s*(.+)").find(block)
            val value = match?.groupValues?.getOrNull(1)?.trim()
            if (!value.isNullOrBlank()) return value
        }
        return ""
    }

}
