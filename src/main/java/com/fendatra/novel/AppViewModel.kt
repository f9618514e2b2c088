package com.fendatra.novel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * State fields are reassigned with new lists or copied data objects rather than changed in place,
 * so each assignment is visible to Compose and persistAsync can take a snapshot at any moment.
 * Some of these fields are also written directly from coroutines running on Dispatchers.Default
 * and Dispatchers.IO, for example the batch status texts.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Only loadAppState, saveAppState and legacyMigrationPending are used here. Loading happens
     * once in init; saves go through persistAsync, flushPersistedStateNow and the whole-library
     * import.
     */
    private val repository = LocalDatabaseRepository(application)
    /**
     * The callback hops to the main thread before touching state, because reportAiClientFailure
     * updates Compose state from the client's callback.
     */
    private val aiClient = AIClient { text -> withContext(Dispatchers.Main) { reportAiClientFailure(text) } }
    /**
     * Every license decision first passes the current cache through refreshCache. Activation,
     * verification and unbinding replace licenseCache with the cache the service hands back.
     */
    internal val licenseService = LicenseService(application.applicationContext)
    /**
     * Private preferences file holding the accepted privacy-consent version; the same instance is
     * also given to NewUserGuide.
     */
    private val consentPrefs = application.getSharedPreferences("app_consent", Context.MODE_PRIVATE)
    val newUserGuide = NewUserGuide(consentPrefs)
    /**
     * The compact instance parses imported JSON, while prettyGson is used only to produce the
     * export strings.
     */
    private val gson = Gson()
    private val prettyGson = GsonBuilder().setPrettyPrinting().create()

    /**
     * openNovelWritingEntry checks this flag; while it is false a writing-entry request is stored
     * in pendingOpenNovelWritingEntry instead of navigating.
     */
    var appStateReady by mutableStateOf(false)
    /**
     * True only when the stored value equals PRIVACY_CONSENT_VERSION, so changing that constant
     * makes an earlier acceptance count as missing until acceptPrivacyConsent runs again.
     */
    var privacyConsentAccepted by mutableStateOf(consentPrefs.getString(PRIVACY_CONSENT_KEY, null) == PRIVACY_CONSENT_VERSION)
        private set
    /**
     * persistAsync and flushPersistedStateNow return at once while this is false, so the sample
     * and default values below are not written to storage before loading has finished.
     */
    var hasLoadedPersistedState = false
    var currentScreen by mutableStateOf(AppScreen.MAIN)
    var activeTab by mutableStateOf(MainTab.WORKBENCH)
    var themeMode by mutableStateOf(ThemeMode.LIGHT)
    /**
     * The root dialog on screen, with RootDialog.None meaning none. Most flows assign it directly;
     * model settings go through openModelSettings and closeModelSettings so they can return to the
     * dialog they were opened from.
     */
    var dialog by mutableStateOf<RootDialog>(RootDialog.None)
    /**
     * Dialog to reopen when model settings are closed or saved; closeModelSettings and
     * updateAIConfig read it and then reset it to null.
     */
    var dialogReturnTarget by mutableStateOf<RootDialog?>(null)
    /**
     * Non-null while a failure message is on screen; only showAIFailure and dismissAIFailure
     * change it.
     */
    var aiFailureMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Dialog that was open when the first of a run of failures appeared. It survives later
     * failures and is cleared only by dismissAIFailure.
     */
    private var aiFailureReturnTarget: RootDialog? = null
    /**
     * Set when openNovelWritingEntry is called before the app state is ready;
     * openStartupDialogIfNeeded replays it when no higher-priority startup dialog applies.
     */
    private var pendingOpenNovelWritingEntry = false
    /**
     * Empty means no explicit choice; currentNovel then falls back to the first novel in the list.
     */
    var selectedNovelId by mutableStateOf("")
    var selectedChapterId by mutableStateOf("")
    /**
     * currentBook falls back to the first bookstore item when no item carries this id.
     */
    var selectedBookstoreId by mutableStateOf("bk-1")
    /**
     * Text of the editor's save indicator. updateChapterContent switches it to a saving text and
     * back after a short delay.
     */
    var saveStatus by mutableStateOf("已保存")

    /**
     * Starts empty and is filled by applyPersistedState; the lists after it start with sample data
     * until restore replaces them.
     */
    var novels by mutableStateOf(emptyList<Novel>())
    var characters by mutableStateOf(sampleCharacters())
    var outlines by mutableStateOf(sampleOutlines())
    var inspirations by mutableStateOf(sampleInspirations())
    /**
     * bookstoreItems and hitExemplars are not among the fields that applyPersistedState restores
     * or currentPersistedState saves, so they keep their sample values.
     */
    var bookstoreItems by mutableStateOf(sampleBookstoreItems())
    var hitExemplars by mutableStateOf(sampleHitExemplars())
    var profile by mutableStateOf(sampleProfile())
    var aiConfig by mutableStateOf(AIConfig())
    /**
     * Starts as a refreshed empty cache and is replaced with the restored license in
     * applyPersistedState.
     */
    var licenseCache by mutableStateOf(licenseService.refreshCache(LicenseCache()))
    var storyPlan by mutableStateOf(StoryPlanDraft())
    var createWorkDraft by mutableStateOf(CreateWorkDraft())
    /**
     * Four-dimension memory archive keyed by novel id. archiveFourDimChapter writes records,
     * deleteNovel removes the entry, and fourDimMemoryFor reads a missing entry as an empty
     * archive.
     */
    var fourDimMemories by mutableStateOf<Map<String, FourDimMemory>>(emptyMap())
    /**
     * Incremented on every failed planning run; dismissAIFailure copies it into
     * acknowledgedStoryPlanErrorSeq, so the two differ exactly while a planning failure has not
     * been dismissed.
     */
    var storyPlanErrorSeq by mutableStateOf(0)
    var acknowledgedStoryPlanErrorSeq by mutableStateOf(0)
    /**
     * Chat history for the assistant panel. sendAIChat appends user and assistant messages, and
     * clearAIChat resets the list to a single welcome message.
     */
    var aiMessages by mutableStateOf(listOf(AIChatMessage("msg-welcome", "assistant", "你好！我是 Horo AI 写作助手。我已经准备好 8 大智能体为你服务。你可以让我推演剧情、人设、大纲，或者直接润色你的草稿。", "10:00", "通用写作 Agent")))
    var batchOutlinePolishRunning by mutableStateOf(false)
    var batchOutlinePolishStatus by mutableStateOf("")
    var batchChapterWriteRunning by mutableStateOf(false)
    var batchChapterWriteStatus by mutableStateOf("")
    /**
     * Tail of the chapter being written in a batch. It is refreshed at most every 220 ms and
     * capped at the last 12000 characters.
     */
    var batchChapterWriteStreamText by mutableStateOf("")
    /**
     * Log shown during batch writing; appendBatchChapterMemoryLog keeps only its last
     * MEMORY_LOG_MAX_CHARS characters.
     */
    var batchChapterWriteMemoryLog by mutableStateOf("")
    var expandContinueRunning by mutableStateOf(false)
    var expandContinueStatus by mutableStateOf("")
    var aiDeartifactRunning by mutableStateOf(false)
    var aiDeartifactStatus by mutableStateOf("")
    var aiDeartifactResult by mutableStateOf("")
    /**
     * Pending single-chapter result. applyAIDeartifactReview writes it into the chapter;
     * dismissAIDeartifactReview drops it.
     */
    var aiDeartifactReview by mutableStateOf<AIDeartifactReview?>(null)
    /**
     * Pending debounced save; each persistAsync call cancels it before scheduling a new one.
     */
    private var persistJob: Job? = null
    /**
     * The running planning coroutine. submitCreateWork, resume, pause, close, stop, discard and
     * import all cancel it before doing anything else.
     */
    private var storyPlanJob: Job? = null
    /**
     * Each start function for these jobs cancels the previous job of the same kind before
     * launching, so each kind has at most one job started from here at a time.
     */
    internal var aiDeartifactJob: Job? = null
    internal var batchOutlinePolishJob: Job? = null
    internal var batchChapterWriteJob: Job? = null
    internal var expandContinueJob: Job? = null

    init {
        // Loading runs off the main thread. A thrown error is kept inside the Result rather than
        // escaping, so restore still runs, with a null state and an explanatory message.
        viewModelScope.launch(Dispatchers.IO) {
            val loadResult = runCatching { repository.loadAppState() }
            loadResult.exceptionOrNull()?.let { error ->
                Log.e("AppViewModel", "读取本地数据失败", error)
            }
            val loadedState = loadResult.getOrNull()
            // The message is set when reading threw, or when nothing was loaded while a legacy
            // migration is still pending. A successful load, or a null state with no pending
            // migration, gives a null message.
            val migrationMessage = if (loadResult.isFailure) {
                val reason = loadResult.exceptionOrNull()?.message ?: "未知错误"
                "本地数据读取失败：$reason。为保护原有内容，本次启动不会写入本地库。"
            } else if (loadedState == null && repository.legacyMigrationPending) {
                "旧版本数据迁移未完成。为保护原有内容，本次启动不会写入本地库，请重启 App 重试或先导出备份。"
            } else null
            // restorePersistedState writes Compose state, so it runs on the main thread.
            withContext(Dispatchers.Main) {
                restorePersistedState(loadedState, migrationMessage)
            }
        }
    }

    fun showAIFailure(message: String) {
        // Remember which dialog to return to, unless a failure is already showing
        if (aiFailureMessage == null) {
            val current = dialog
            // None and ModelSettings are stored as null, so opening settings from the failure
            // later has no dialog to go back to.
            aiFailureReturnTarget = if (current == RootDialog.None || current == RootDialog.ModelSettings) null else current
        }
        // A blank message is replaced by a default text that asks the user to check the network
        // and model settings.
        aiFailureMessage = if (message.isBlank()) "原因：AI 请求失败。\n解决办法：请检查网络和模型配置后重试。" else message
    }

    /**
     * Clearing the return target together with the message means the next failure captures a fresh
     * return target. Copying the error sequence marks the latest planning failure as seen.
     */
    fun dismissAIFailure() {
        aiFailureMessage = null
        aiFailureReturnTarget = null
        acknowledgedStoryPlanErrorSeq = storyPlanErrorSeq
    }

    fun openModelSettingsFromAIFailure() {
        // The target is read before dismissAIFailure clears it; reversing these two steps would
        // always open settings with no dialog to return to.
        val returnTarget = aiFailureReturnTarget
        dismissAIFailure()
        // When settings are already open, the failure is only dismissed, and the settings dialog
        // keeps its existing return target.
        if (dialog != RootDialog.ModelSettings) {
            openModelSettings(returnTarget)
        }
    }

    /**
     * Passing null makes a later close return to no dialog at all.
     */
    fun openModelSettings(returnTo: RootDialog? = null) {
        dialogReturnTarget = returnTo
        dialog = RootDialog.ModelSettings
    }

    fun closeModelSettings() {
        // Restores the remembered dialog, or none, and then forgets it, so a second close does not
        // reopen the same dialog.
        dialog = dialogReturnTarget ?: RootDialog.None
        dialogReturnTarget = null
    }

    /**
     * Model settings close through closeModelSettings so the remembered dialog comes back; any
     * other dialog closes outright and the return target is cleared.
     */
    fun dismissCurrentDialog() {
        if (dialog == RootDialog.ModelSettings) {
            closeModelSettings()
            return
        }
        dialogReturnTarget = null
        dialog = RootDialog.None
    }

    /**
     * Returns true with no side effects when a key is set. Otherwise it shows the failure message
     * and returns false, so callers only need to stop.
     */
    fun ensureApiKeyConfigured(): Boolean {
        if (aiConfig.hasApiKey) {
            return true
        }
        showAIFailure("原因：未配置 API Key。\n解决办法：请在“大模型设置”中填写对应服务商的 API Key。")
        return false
    }


    /**
     * Key and version value written by acceptPrivacyConsent and compared when
     * privacyConsentAccepted is initialised.
     */
    private companion object {
        const val PRIVACY_CONSENT_VERSION = "1"
        const val PRIVACY_CONSENT_KEY      = "privacy_consent_version"
    }


    /**
     * A second call after acceptance does nothing. apply() writes the preference asynchronously,
     * and the startup dialog check runs right afterwards.
     */
    fun acceptPrivacyConsent() {
        if (privacyConsentAccepted) return
        privacyConsentAccepted = true
        consentPrefs.edit().putString(PRIVACY_CONSENT_KEY, PRIVACY_CONSENT_VERSION).apply()
        openStartupDialogIfNeeded()
    }

    /**
     * Only the first matching branch runs, in this priority: an unfinished new-user guide, an
     * inactive license, a resumable planning draft, then a deferred writing-entry request. When
     * none applies, nothing changes.
     */
    internal fun openStartupDialogIfNeeded() {
        when {
            newUserGuide.step != null -> newUserGuide.prepare(this)
            !hasActivatedSoftwareLicense() -> {
                dialog = RootDialog.SoftwareLicense
            }
            shouldOpenStoryPlanningDialog() -> dialog = RootDialog.StoryPlanning
            pendingOpenNovelWritingEntry -> openNovelWritingEntry()
        }
    }

    /**
     * Assigns every restored field without calling persistAsync. The story plan is normalized so
     * that no generation appears to be running, and the license cache is passed through the
     * service's refresh.
     */
    internal fun applyPersistedState(state: RestoredAppState) {
        themeMode = state.themeMode
        selectedNovelId = state.selectedNovelId
        selectedChapterId = state.selectedChapterId
        selectedBookstoreId = state.selectedBookstoreId
        novels = state.novels
        characters = state.characters
        outlines = state.outlines
        inspirations = state.inspirations
        profile = state.profile
        aiMessages = state.aiMessages
        storyPlan = normalizeRestoredStoryPlan(state.storyPlan)
        aiConfig = state.aiConfig
        fourDimMemories = state.fourDimMemories
        licenseCache = licenseService.refreshCache(state.license)
    }

    /**
     * A blank title discards the whole restored draft. isGenerating is always cleared, because
     * no generation is running after a restore.
     */
    private fun normalizeRestoredStoryPlan(plan: StoryPlanDraft): StoryPlanDraft {
        if (plan.title.isBlank()) return StoryPlanDraft()
        // Blank fields are first refilled from the saved stream text, so a draft interrupted
        // mid-stream keeps the text already generated.
        val recovered = recoverStoryPlanDraftFromStream(plan)
        // A draft already marked ready to import is reopened as completed, with no resume offered.
        if (recovered.readyToImport) {
            return recovered.copy(
                generationPhase = STORY_PLAN_PHASE_COMPLETED,
                resumeAvailable = false,
                isGenerating = false,
                statusText = recovered.statusText.ifBlank { "临时策划草稿已完成，确认后可导入创作库。" },
            )
        }
        // Example: a restored draft with stream text but no outlines still counts as recoverable,
        // so it becomes paused with resume available. A draft with no progress keeps its phase and
        // shows its error message or a restart hint.
        val hasResume = currentStoryPlanHasRecoverableProgress(recovered)
        return recovered.copy(
            generationPhase = if (hasResume) STORY_PLAN_PHASE_PAUSED else recovered.generationPhase,
            resumeAvailable = hasResume,
            isGenerating = false,
            statusText = when {
                hasResume -> "检测到上次未完成的临时策划草稿，已恢复本地进度，可继续生成。"
                !recovered.errorMessage.isNullOrBlank() -> recovered.errorMessage
                else -> "上次任务未留下可恢复进度，请重新开始生成。"
            },
        )
    }

    /**
     * The stream text is parsed only when present, and only fields that are blank in the draft are
     * filled, so saved fields always win over re-parsed text.
     */
    private fun recoverStoryPlanDraftFromStream(plan: StoryPlanDraft): StoryPlanDraft {
        if (plan.streamText.isBlank()) return plan
        val parsed = parseStoryPlan(plan.streamText)
        // Parsed blocks are capped at plannedChapters, with at least one kept. For example, 12
        // parsed blocks with plannedChapters 10 keep the first 10, and plannedChapters 0 keeps 1.
        val cachedChapterOutlines = plan.chapterOutlineBlocks.ifEmpty {
            parsed.chapterOutlineBlocks.take(plan.plannedChapters.coerceAtLeast(1))
        }
        // An empty light-outline cache is rebuilt by joining the chapter blocks and parsing them
        // back into structured outlines with the plan's words-per-chapter target.
        val cachedLightOutlines = plan.lightOutlineCache.ifEmpty {
            if (cachedChapterOutlines.isNotEmpty()) {
                parseStructuredChapterOutlinesFromText(
                    text = cachedChapterOutlines.joinToString("\n\n"),
                    chapterCount = plan.plannedChapters.coerceAtLeast(1),
                    defaultTargetWords = plan.targetWordsPerChapter,
                )
            } else {
                emptyList()
            }
        }
        return plan.copy(
            summary = plan.summary.ifBlank { parsed.summary },
            characterProfile = plan.characterProfile.ifBlank { parsed.characterProfile },
            worldview = plan.worldview.ifBlank { parsed.worldview },
            masterOutline = plan.masterOutline.ifBlank { parsed.masterOutline },
            chapterOutlineBlocks = cachedChapterOutlines,
            hooks = plan.hooks.ifBlank { parsed.hooks },
            memory = plan.memory.ifBlank { parsed.memory },
            lightOutlineCache = cachedLightOutlines,
        )
    }

    /**
     * Needs a title plus at least one sign of progress: a resume flag, readiness to import,
     * chapter blocks, cached light outlines or stream text.
     */
    private fun shouldOpenStoryPlanningDialog(plan: StoryPlanDraft = storyPlan): Boolean {
        return plan.title.isNotBlank() && (
            plan.resumeAvailable || plan.readyToImport ||
                plan.chapterOutlineBlocks.isNotEmpty() ||
                plan.lightOutlineCache.isNotEmpty() ||
                plan.streamText.isNotBlank()
            )
    }

    /**
     * Before the app state is ready, the request is stored and replayed later by
     * openStartupDialogIfNeeded. After that, an unfinished planning draft takes precedence over
     * the writing screen.
     */
    fun openNovelWritingEntry() {
        if (!appStateReady) {
            pendingOpenNovelWritingEntry = true
            return
        }
        pendingOpenNovelWritingEntry = false
        if (shouldOpenStoryPlanningDialog()) {
            dialog = RootDialog.StoryPlanning
        } else {
            currentScreen = AppScreen.AI_WRITING
        }
    }

    fun openCreateWorkPage(length: NovelLength) {
        // Builds a new draft, so fields other than length and plannedChapters fall back to
        // CreateWorkDraft defaults instead of keeping earlier edits.
        createWorkDraft = CreateWorkDraft(length = length, plannedChapters = length.defaultChapters)
        currentScreen = AppScreen.CREATE_WORK
    }

    /**
     * The transform receives the current draft and its result replaces the draft whole, so UI
     * edits are written as copy calls on the draft.
     */
    fun updateCreateWorkDraft(transform: (CreateWorkDraft) -> CreateWorkDraft) {
        createWorkDraft = transform(createWorkDraft)
    }



    /**
     * Returns a user-facing error for the first failing check, or null once planning has been
     * started. Checks run in order: primary genre, at least one tag, then chapter length within
     * 500 to 10000 words.
     */
    fun submitCreateWork(): String? {
        val draft = createWorkDraft
        if (draft.genrePrimary.isBlank()) return "请选择作品类型"
        if (draft.backgroundTags.isEmpty() && draft.characterTags.isEmpty()) return "请选择作品标签"
        if (draft.targetWordsPerChapter !in 500..10000) return "章节字数需在500至10000字之间"
        // Example: primary "玄幻" and secondary "修仙" give "玄幻·修仙"; a blank secondary leaves just the
        // primary.
        val genre = if (draft.genreSecondary.isBlank()) {
            draft.genrePrimary
        } else {
            "${draft.genrePrimary}·${draft.genreSecondary}"
        }
        // The block starts with two blank lines because it is appended directly to the user's
        // trimmed summary to form requestedSummary. A known style template is written as a strict
        // requirement; otherwise the raw style name is used.
        val summary = buildString {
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
            // Custom style text comes after the preset and is labelled as taking precedence over
            // it on conflict.
            if (draft.customWritingStyle.isNotBlank()) {
                appendLine("自定义文风要求（与上述风格冲突时以本要求为准）：")
                appendLine(draft.customWritingStyle)
            }
            appendLine("篇幅定位：${draft.length.label}（${draft.length.wordRange}），共 ${draft.plannedChapters} 章")
            append("单章目标字数：${draft.targetWordsPerChapter} 字")
        }
        val characterSetup = formatCreationCharacters(
            categories = draft.characterCategories,
            characters = draft.characters,
        )
        // The earlier generation is cancelled before the new draft is installed.
        storyPlanJob?.cancel()
        // taskId uses the current time in milliseconds. The chapter count is clamped to
        // 1..MAX_PLANNED_CHAPTERS, and the word count to 500..10000 as well, although it was
        // already validated.
        setStoryPlanDraft(
            StoryPlanDraft(
                taskId = "story-plan-${System.currentTimeMillis()}",
                title = draft.title.trim().ifBlank { "未命名作品" },
                genre = genre,
                plannedChapters = draft.plannedChapters.coerceIn(1, MAX_PLANNED_CHAPTERS),
                targetWordsPerChapter = draft.targetWordsPerChapter.coerceIn(500, 10000),
                requestedSummary = draft.summary.trim() + summary,
                requestedCharacterProfile = characterSetup.trim(),
                requestedWritingStyle = draft.writingStyle.trim(),
                requestedCustomWritingStyle = draft.customWritingStyle.trim(),
                requestedAudience = draft.audience.label,
                requestedTags = draft.backgroundTags + draft.characterTags,
                generationPhase = STORY_PLAN_PHASE_IDLE,
                statusText = "点击「生成大纲」开始生成，生成过程会分章保存，中断后可继续。",
            ),
        )
        dialog = RootDialog.StoryPlanning
        // Generation starts at once. If the license check fails, the license dialog replaces
        // StoryPlanning; if the API key is missing, the failure message appears over it. In both
        // cases the draft keeps the idle status text set here.
        resumeStoryPlanningInViewModelScope()
        return null
    }

    /**
     * Debounced save: each call cancels the pending one, so a burst of edits within
     * PERSIST_DEBOUNCE_MS produces one write. The snapshot is taken after the delay, so it
     * reflects the state at write time rather than at call time.
     */
    internal fun persistAsync() {
        if (!hasLoadedPersistedState) return
        persistJob?.cancel()
        // 取消上一次未完成的保存，延迟后在 IO 线程写入
        persistJob = viewModelScope.launch(Dispatchers.IO) {
            delay(PERSIST_DEBOUNCE_MS)
            // Save errors are logged and swallowed. A cancellation during the delay ends the job
            // before the try, so nothing is written.
            try {
                repository.saveAppState(currentPersistedState())
            } catch (error: Throwable) {
                Log.e("AppViewModel", "保存本地数据失败", error)
            }
        }
    }

    /**
     * Unlike persistAsync, this waits for the write. The snapshot is taken on the calling thread,
     * then the caller blocks until the IO write finishes. Any pending debounced save is cancelled
     * first so it cannot run after this one.
     */
    fun flushPersistedStateNow() {
        if (!hasLoadedPersistedState) return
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

    /**
     * Arguments are positional, so their order must match the parameter list of
     * toPersistedAppState. bookstoreItems and hitExemplars are not part of the snapshot.
     */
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

    /**
     * Streaming code passes persist = false for frequent intermediate updates and relies on a
     * later persisting call to save the final draft.
     */
    internal fun setStoryPlanDraft(draft: StoryPlanDraft, persist: Boolean = true) {
        storyPlan = draft
        if (persist) persistAsync()
    }

    /**
     * Blank messages are ignored, and a non-blank stage becomes a "[stage]" prefix. Only the last
     * STORY_PLAN_LOG_MAX_LINES lines are kept, and each entry schedules a save.
     */
    private fun appendStoryPlanLog(stage: String, message: String) {
        val text = message.trim()
        if (text.isBlank()) return
        val line = if (stage.isBlank()) text else "[$stage] $text"
        val next = storyPlan.runLog.orEmpty().plus(line).takeLast(STORY_PLAN_LOG_MAX_LINES)
        setStoryPlanDraft(storyPlan.copy(runLog = next))
    }

    /**
     * Reveals new stream text gradually. The shared prefix of the old and new text appears at
     * once, then the rest is appended chunkSize characters per frame. Example: 300 new characters
     * with the defaults take 5 frames about 16 ms apart. Intermediate frames are not persisted;
     * only the final full draft is.
     */
    private suspend fun animateStoryPlanDraft(
        targetDraft: StoryPlanDraft,
        chunkSize: Int = 60,
        frameDelayMs: Long = 16,
    ) {
        val currentDraft = storyPlan
        val targetText = targetDraft.streamText
        val currentText = currentDraft.streamText

        // Identical text skips the animation but still installs and persists the target draft,
        // because its other fields may differ.
        if (targetText == currentText) {
            setStoryPlanDraft(targetDraft)
            return
        }

        val commonPrefix = currentText.commonPrefixWith(targetText)
        setStoryPlanDraft(targetDraft.copy(streamText = commonPrefix), persist = false)

        var runningText = commonPrefix
        targetText.removePrefix(commonPrefix)
            .chunked(chunkSize)
            .forEach { chunk ->
                currentCoroutineContext().ensureActive()
                // Cancellation is checked before each frame, so cancelling the caller stops the
                // animation part-way and the final persisting update never runs.
                delay(frameDelayMs)
                runningText += chunk
                setStoryPlanDraft(
                    targetDraft.copy(streamText = runningText),
                    persist = false,
                )
            }

        setStoryPlanDraft(targetDraft)
    }

    /**
     * Any generated stream text, summary, chapter block, cached light outline or story mainline
     * counts as progress worth resuming.
     */
    private fun currentStoryPlanHasRecoverableProgress(plan: StoryPlanDraft = storyPlan): Boolean {
        return plan.streamText.isNotBlank() ||
            plan.summary.isNotBlank() ||
            plan.chapterOutlineBlocks.isNotEmpty() ||
            plan.lightOutlineCache.isNotEmpty() ||
            plan.storyMainline.isNotBlank()
    }

    /**
     * Picks one of all CoverPreset values with equal chance.
     */
    private fun randomCoverPreset(): CoverPreset {
        val presets = CoverPreset.values()
        return presets[Random.nextInt(presets.size)]
    }


    // Export/Import
    /**
     * Builds a snapshot of what the current backup/export would contain, without
     * serializing it. An unknown novel id falls back to all novels.
     */
    fun buildCurrentBackupPreview(novelId: String? = null): BackupPreview {
        val selectedNovel = novelId?.let { id -> novels.firstOrNull { it.id == id } }
        val targetNovels = selectedNovel?.let { listOf(it) } ?: novels
        // Only characters and outlines whose novel id is one of the target novels are counted, and
        // inspirations always show 0.
        val novelIds = targetNovels.map { it.id }.toSet()
        // For a single novel, exportedAt holds the novel title; for the whole library it holds a
        // fixed label rather than a time.
        val projectTitle = selectedNovel?.title ?: "当前本地数据"
        return BackupPreview(
            exportedAt = projectTitle,
            novelsCount = targetNovels.size,
            chaptersCount = targetNovels.sumOf { it.volumes.sumOf { volume -> volume.chapters.size } },
            charactersCount = characters.count { it.novelId != null && it.novelId in novelIds },
            outlinesCount = outlines.count { it.novelId != null && it.novelId in novelIds },
            inspirationsCount = 0,
            modeLabel = if (selectedNovel == null) "全部作品导出" else "单个作品导出"
        )
    }

    /**
     * Serializes the current persisted app state into a pretty-printed backup JSON
     * string, stamped with the export time.
     */
    fun exportBackupJson(): String {
        // The timestamp is formatted with the device's default locale; the state is the same
        // snapshot persistAsync would save.
        val payload = BackupPayload(
            exportedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
            state = currentPersistedState()
        )
        return prettyGson.toJson(payload)
    }

    /**
     * Serializes one novel into a project-export JSON string.
     */
    fun exportProjectJson(novelId: String): String {
        // Throws IllegalArgumentException when no novel has this id.
        return prettyGson.toJson(buildProjectExportPayload(novelId))
    }

    /**
     * Serializes every novel into one project-bundle JSON string.
     */
    fun exportAllProjectsJson(): String {
        // Each novel becomes its own project payload, in the current order of the novels list.
        val payload = ProjectExportBundle(
            exportedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
            projects = novels.map { buildProjectExportPayload(it.id) }
        )
        return prettyGson.toJson(payload)
    }

    /**
     * Parses a backup/project/bundle JSON string and returns its preview WITHOUT
     * applying it.
     */
    fun previewBackupJson(rawJson: String): BackupPreview? {
        // Returns null when the text fits none of the supported formats; nothing in the app state
        // changes.
        return parseImportPayload(rawJson)?.preview
    }

    /**
     * Applies a JSON string: a full-library backup is restored, a single project is
     * added as a new novel, and a project bundle is added as several new novels.
     * Persists the result and returns a human-readable result message. Throws if the
     * content is invalid.
     */
    fun importBackupJson(rawJson: String): String {
        val parsed = parseImportPayload(rawJson)
            ?: throw IllegalArgumentException("导入内容无效，请检查是否为完整项目 JSON。")
        // ImportPayload is a plain interface rather than a sealed one, so the else branch is
        // needed for the when to be exhaustive.
        val message = when (val payload = parsed.payload) {
            is ImportPayload.LegacyBackup -> {
                // A whole-library backup replaces the in-memory state right away, and the raw
                // backup state is also written to the repository on IO. persistAsync below then
                // schedules another save of the state as applied.
                applyPersistedState(payload.parsed.restoredState)
                viewModelScope.launch(Dispatchers.IO) {
                    runCatching { repository.saveAppState(payload.parsed.payload.state) }
                        .onFailure { Log.e("AppViewModel", "导入整库备份写库失败", it) }
                }
                "已恢复整库备份：${parsed.preview.novelsCount} 本作品、${parsed.preview.chaptersCount} 章内容。"
            }

            is ImportPayload.Project -> {
                val importedNovel = importProjectPayloadAsNewNovel(payload.project, selectImportedProject = true)
                "已导入项目：《${importedNovel.title}》"
            }

            is ImportPayload.Bundle -> {
                // Projects are imported independently: one that throws is skipped, and only the
                // successful ones are counted. Example: a bundle of 3 where one fails reports 2;
                // if all fail, nothing is added and an exception is thrown.
                val importedCount = payload.bundle.projects.count { projectPayload ->
                    runCatching { importProjectPayloadAsNewNovel(projectPayload, selectImportedProject = false) }.isSuccess
                }
                if (importedCount <= 0) {
                    throw IllegalArgumentException("项目集合中没有可导入的作品。")
                }
                "已导入项目集合：${importedCount} 本作品。"
            }

            else -> throw IllegalArgumentException("导入内容无效，请检查是否为完整项目 JSON。")
        }
        // Saving happens only after a successful import; every failure path above throws before
        // reaching this point.
        persistAsync()
        return message
    }

    /**
     * Trims the text and drops anything before the first '{' so the remainder
     * starts at the JSON object.
     */
    private fun extractImportJsonText(rawText: String): String {
        // Example: "备份内容：{...}" becomes "{...}". Text without any brace is returned trimmed and
        // then fails every parse that follows.
        val trimmed = rawText.trim()
        if (trimmed.isBlank()) {
            return ""
        }

        val firstBrace = trimmed.indexOf('{')
        if (firstBrace >= 0) {
            return trimmed.substring(firstBrace)
        }
        return trimmed
    }

    /**
     * Tries the content as a project bundle, then as a single project, then as a full
     * backup (current or legacy format); returns null if none of them fits.
     */
    private fun parseImportPayload(rawJson: String): ParsedImport? {
        // Blank input yields null before any parsing is tried.
        val raw = extractImportJsonText(rawJson)
        if (raw.isBlank()) {
            return null
        }

        // Parse errors are swallowed by runCatching. A bundle only matches with its format tag and
        // at least one project, so a single-project file falls through to the next check.
        runCatching {
            gson.fromJson(raw, ProjectExportBundle::class.java)
        }.getOrNull()?.takeIf {
            it.format == "inkspring_project_bundle_v1" && it.projects.isNotEmpty()
        }?.let { bundle ->
            val totalChapters = bundle.projects.sumOf { it.chapters.size }
            val totalCharacters = bundle.projects.sumOf { it.characters.size }
            // Outline count is outline chapters plus settings plus one for a non-blank outline
            // markdown; for example 10 chapters, 3 settings and a master outline give 14.
            val totalOutlines = bundle.projects.sumOf {
                it.outline_chapters.size + it.settings.size + if (it.novel.outline_markdown.isNotBlank()) 1 else 0
            }
            return ParsedImport(
                payload = ImportPayload.Bundle(bundle),
                preview = BackupPreview(
                    exportedAt = bundle.exportedAt,
                    novelsCount = bundle.projects.size,
                    chaptersCount = totalChapters,
                    charactersCount = totalCharacters,
                    outlinesCount = totalOutlines,
                    inspirationsCount = 0,
                    modeLabel = "项目集合导入"
                )
            )
        }

        runCatching {
            gson.fromJson(raw, ProjectExportPayload::class.java)
        }.getOrNull()?.takeIf {
            // A single project needs its format tag and a non-blank novel title.
            it.format == "inkspring_project_export_v1" && it.novel.title.isNotBlank()
        }?.let { projectPayload ->
            return ParsedImport(
                payload = ImportPayload.Project(projectPayload),
                preview = BackupPreview(
                    exportedAt = projectPayload.novel.title,
                    novelsCount = 1,
                    chaptersCount = projectPayload.chapters.size,
                    charactersCount = projectPayload.characters.size,
                    outlinesCount = projectPayload.outline_chapters.size + projectPayload.settings.size + if (projectPayload.novel.outline_markdown.isNotBlank()) 1 else 0,
                    inspirationsCount = 0,
                    modeLabel = "PC 项目导入"
                )
            )
        }

        // First tries the current backup wrapper, then a bare persisted state in the older format.
        // Either candidate counts only if converting its state to a restored state does not throw.
        val payload = runCatching {
            gson.fromJson(raw, BackupPayload::class.java)
        }.getOrNull()?.takeIf { candidate ->
            runCatching { candidate.state.toRestoredAppState() }.isSuccess
        } ?: runCatching {
            val legacyState = gson.fromJson(raw, PersistedAppState::class.java)
            // A JSON null parses to a null state, which requireNotNull turns into a failure that
            // runCatching catches.
            BackupPayload(exportedAt = "旧版备份", state = requireNotNull(legacyState))
        }.getOrNull()?.takeIf { candidate ->
            runCatching { candidate.state.toRestoredAppState() }.isSuccess
        } ?: return null

        // The conversion is repeated to keep the restored state; it already succeeded in the check
        // above.
        val parsed = ParsedBackup(
            payload = payload,
            restoredState = payload.state.toRestoredAppState()
        )
        return ParsedImport(
            payload = ImportPayload.LegacyBackup(parsed),
            preview = BackupPreview(
                exportedAt = payload.exportedAt,
                novelsCount = parsed.restoredState.novels.size,
                chaptersCount = parsed.restoredState.novels.sumOf { it.volumes.sumOf { volume -> volume.chapters.size } },
                charactersCount = parsed.restoredState.characters.size,
                outlinesCount = parsed.restoredState.outlines.size,
                inspirationsCount = parsed.restoredState.inspirations.size,
                modeLabel = "整库备份恢复"
            )
        )
    }

    /**
     * Rebuilds structured chapter outlines from the plan's chapter outline blocks,
     * falling back to the matching lightweight outline for a missing title or summary
     * and for key conflict, characters and target words. Chapters with neither a title
     * nor a summary are skipped.
     */
    private fun restoreCompletedChapterOutlines(
        plan: StoryPlanDraft,
        lightOutlines: List<StructuredChapterOutline>,
        fallbackTargetWords: Int
    ): MutableList<StructuredChapterOutline> {
        // Chapter numbers come from block position, while the lightweight outline is matched by
        // chapter number rather than by position.
        return plan.chapterOutlineBlocks.mapIndexedNotNull { index, block ->
            val chapterNo = index + 1
            val light = lightOutlines.firstOrNull { it.chapterNo == chapterNo }
            val title = normalizeChapterTitle(
                extractChapterTitle(block).ifBlank { light?.title.orEmpty() },
                chapterNo
            )
            val summary = extractChapterSummary(block).ifBlank { light?.summary.orEmpty() }
            if (title.isBlank() && summary.isBlank()) {
                return@mapIndexedNotNull null
            }
            StructuredChapterOutline(
                chapterNo = chapterNo,
                title = title,
                summary = summary,
                detailOutline = extractChapterDetailOutline(block),
                endingHook = extractChapterEndingHook(block),
                keyConflict = light?.keyConflict.orEmpty(),
                charactersInvolved = light?.charactersInvolved.orEmpty(),
                targetWords = light?.targetWords ?: fallbackTargetWords
            )
        }.toMutableList()
    }


    // Gathers a novel with its characters, outlines and chapters into an export payload.
    private fun buildProjectExportPayload(novelId: String): ProjectExportPayload {
        // Throws when the novel is unknown. Outline materials are matched to chapters by the
        // number in their title.
        val novel = novels.firstOrNull { it.id == novelId } ?: throw IllegalArgumentException("未找到要导出的作品。")
        // Character notes on export use the labels 关系, 能力, 外貌 and 代表台词, which
        // extractImportedCharacterField looks for on import; blank fields produce no note line.
        val novelCharacters = characters.filter { it.novelId == novelId }
        val novelOutlines = outlines.filter { it.novelId == novelId }
        // The first master or volume outline supplies the main outline text.
        val outlineMaterial = novelOutlines.firstOrNull { it.type == "master_outline" || it.type == "volume_outline" }
        val mainOutline = outlineMaterial?.content.orEmpty()
        // Keyed by the chapter number in the outline title. Titles without a number map to 0, and
        // when two outlines share a number, the later one in the list wins.
        val chapterPlans = novelOutlines
            .filter { it.type == "chapter_outline" }
            .associateBy { extractChapterOrder(it.title) }
        // Chapters from every volume are flattened and ordered by their order field.
        val chapters = novel.volumes.flatMap { it.chapters }.sortedBy { it.order }

        // The first two characters of the novel fill the two name slots, with missing ones left
        // empty. Without an outline material, the summary and worldview are joined instead. The
        // completed count is the number of chapters with text, and the planned count is at least
        // the number of existing chapters.
        return ProjectExportPayload(
            novel = ProjectExportNovel(
                novel.title,
                novel.genre,
                novelCharacters.getOrNull(0)?.name.orEmpty(),
                novelCharacters.getOrNull(1)?.name.orEmpty(),
                novel.summary,
                mainOutline.ifBlank { "${novel.summary}\n\n${novel.worldview}" }.trim(),
                novel.status.name.lowercase(Locale.getDefault()),
                chapters.count { it.content.isNotBlank() },
                max(novel.plannedChapters, chapters.size)
            ),
            outline_chapters = chapters.map { chapter ->
                val plan = chapterPlans[chapter.order]
                // Summary, detail and hook come from the matched outline, or stay empty. The word
                // target is the chapter's word count but never below 3000, and every outline
                // chapter is marked "planned".
                ProjectExportOutlineChapter(
                    chapter.order,
                    chapter.title,
                    plan?.let { extractOutlineField(it.content, listOf("- 本章摘要：", "本章摘要：")) }.orEmpty(),
                    plan?.let { extractOutlineBlock(it.content, listOf("- 细纲：", "细纲：")) }.orEmpty(),
                    plan?.let { extractOutlineField(it.content, listOf("- 章节尾钩：", "章节尾钩：", "- 尾钩：", "尾钩：")) }.orEmpty(),
                    "",
                    novelCharacters.joinToString("、", transform = { it.name }).take(120),
                    chapter.wordCount.coerceAtLeast(3000),
                    "planned"
                )
            },
            chapters = chapters.map { chapter ->
                val plan = chapterPlans[chapter.order]
                // Exported chapters carry the outline summary, the body, its word count and the
                // status name in lower case.
                ProjectExportChapter(
                    chapter.order,
                    chapter.title,
                    plan?.let { extractOutlineField(it.content, listOf("- 本章摘要：", "本章摘要：")) }.orEmpty(),
                    chapter.content,
                    chapter.wordCount,
                    "",
                    "",
                    chapter.status.name.lowercase(Locale.getDefault())
                )
            },
            settings = buildList {
                if (novel.worldview.isNotBlank()) {
                    // Inside buildList, size + 1 is the entry's 1-based position, so sort orders
                    // follow insertion: the novel worldview first, then matching outline materials
                    // in list order.
                    add(ProjectExportSetting("world", "世界观", novel.worldview, size + 1))
                }
                // worldview, map and foreshadow materials keep matching setting types, and plain
                // settings are exported as setting.
                novelOutlines
                    .filter { it.type == "worldview" || it.type == "setting" || it.type == "map" || it.type == "foreshadow" }
                    .forEach { item ->
                        add(
                            ProjectExportSetting(
                                when (item.type) {
                                    "worldview" -> "world"
                                    "map" -> "map"
                                    "foreshadow" -> "foreshadow"
                                    else -> "setting"
                                },
                                item.title,
                                item.content,
                                size + 1
                            )
                        )
                    }
            },
            characters = novelCharacters.mapIndexed { index, character ->
                ProjectExportCharacter(
                    name = character.name,
                    role_type = character.role,
                    personality = character.personality,
                    background = character.identity,
                    notes = listOf(
                        character.relationship.takeIf { it.isNotBlank() }?.let { "关系：$it" },
                        character.ability.takeIf { it.isNotBlank() }?.let { "能力：$it" },
                        character.appearance.takeIf { it.isNotBlank() }?.let { "外貌：$it" },
                        character.quote.takeIf { it.isNotBlank() }?.let { "代表台词：$it" }
                    ).filterNotNull().joinToString("\n"),
                    sort_order = index + 1
                )
            }
        )
    }

    /**
     * Builds a complete novel from a project payload and prepends it together with its characters
     * and outline materials. It changes state but does not persist, leaving that to the caller.
     */
    private fun importProjectPayloadAsNewNovel(
        payload: ProjectExportPayload,
        selectImportedProject: Boolean,
    ): Novel {
        val now = System.currentTimeMillis()
        // Duplicate titles get a numbered import suffix, and a blank title gets a default.
        val importedTitle = uniqueImportedNovelTitle(payload.novel.title.ifBlank { "导入项目" })
        // The chapter count is the largest of the declared total and the highest chapter numbers
        // found in chapters and outlines, and at least 1. Example: declared 20, chapters up to 5
        // and outlines up to 30 give 30 chapters.
        val plannedChapterCount = listOfNotNull(
            payload.novel.total_chapters_planned,
            payload.chapters.maxOfOrNull { it.chapter_no },
            payload.outline_chapters.maxOfOrNull { it.chapter_no },
        ).maxOrNull()?.coerceAtLeast(1) ?: 1

        val chapterNoToPayload = payload.chapters.associateBy { it.chapter_no }
        val chapterNoToOutline = payload.outline_chapters.associateBy { it.chapter_no }
        // Every number from 1 to the count gets a chapter, so gaps in the payload become empty
        // placeholder chapters.
        val allChapters = (1..plannedChapterCount).map { chapterNo ->
            val exported = chapterNoToPayload[chapterNo]
            val outline = chapterNoToOutline[chapterNo]
            val content = exported?.content.orEmpty()
            // A positive exported word count is kept; otherwise the non-whitespace characters of
            // the content are counted.
            val wordCount = exported?.word_count?.takeIf { it > 0 } ?: content.count { !it.isWhitespace() }
            // Chapter ids share the import timestamp and differ by number. The title comes from
            // the exported chapter, then the outline, then a placeholder. Only a "published"
            // status, in any letter case, maps to PUBLISHED; everything else becomes a draft.
            Chapter(
                id = "chap-$now-$chapterNo",
                title = exported?.title?.ifBlank { null }
                    ?: outline?.title?.ifBlank { null }
                    ?: "第 $chapterNo 章 待拟标题",
                content = content,
                wordCount = wordCount,
                status = if (exported?.status.equals("published", ignoreCase = true)) ChapterStatus.PUBLISHED else ChapterStatus.DRAFT,
                updatedAt = "刚刚",
                order = chapterNo,
            )
        }

        // The cover is chosen from the title's hash with the sign bit masked, so the index is
        // never negative and the same title always gets the same cover.
        val novel = Novel(
            id = "novel-$now",
            title = importedTitle,
            cover = CoverPreset.values()[((importedTitle.hashCode() and 0x7fffffff) % CoverPreset.values().size)],
            genre = payload.novel.genre.ifBlank { "未分类" },
            summary = payload.novel.premise,
            worldview = buildImportedWorldview(payload.settings),
            plannedChapters = plannedChapterCount,
            status = NovelStatus.DRAFT,
            totalWords = allChapters.sumOf { it.wordCount },
            updatedAt = "刚刚",
            createdAt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()),
            author = profile.nickname,
            tags = listOf(payload.novel.genre.ifBlank { "导入项目" }, "项目导入"),
            volumes = listOf(
                Volume(
                    id = "vol-$now",
                    title = "第一卷：导入内容",
                    chapters = allChapters,
                ),
            ),
        )

        // Characters get ids from the shared timestamp plus a 1-based index. Blank fields get
        // placeholder texts, and avatar colours cycle through the cover presets' start colours.
        val importedCharacters = payload.characters.mapIndexed { index, exported ->
            CharacterCard(
                id = "char-$now-${index + 1}",
                novelId = novel.id,
                novelTitle = novel.title,
                name = exported.name?.ifBlank { null } ?: "角色${index + 1}",
                role = exported.role_type?.ifBlank { null } ?: "角色",
                identity = exported.background?.ifBlank { null } ?: "身份待补充",
                personality = exported.personality?.ifBlank { null } ?: "性格待补充",
                appearance = extractImportedCharacterField(exported.notes, "外貌").ifBlank { "外貌待补充" },
                relationship = extractImportedCharacterField(exported.notes, "关系").ifBlank { "关系待补充" },
                quote = extractImportedCharacterField(exported.notes, "代表台词").ifBlank { "代表台词待补充" },
                ability = extractImportedCharacterField(exported.notes, "能力"),
                avatarColor = CoverPreset.values()[index % CoverPreset.values().size].start,
            )
        }

        val importedOutlines = buildList {
            // A non-blank outline markdown becomes the master outline, followed by one material
            // per setting and one per outline chapter.
            payload.novel.outline_markdown.takeIf { it.isNotBlank() }?.let { outlineMarkdown ->
                add(
                    OutlineMaterial(
                        id = "out-$now-master",
                        novelId = novel.id,
                        type = "master_outline",
                        title = "总纲",
                        content = outlineMarkdown,
                        tags = listOf("导入总纲"),
                        updatedAt = "刚刚",
                    ),
                )
            }
            // world settings become worldview materials and foreshadow stays foreshadow; every
            // other type, map included, becomes a plain setting.
            payload.settings.forEachIndexed { index, exported ->
                add(
                    OutlineMaterial(
                        id = "out-$now-setting-${index + 1}",
                        novelId = novel.id,
                        type = when (exported.setting_type) {
                            "world" -> "worldview"
                            "foreshadow" -> "foreshadow"
                            else -> "setting"
                        },
                        title = exported.name.ifBlank { "设定${index + 1}" },
                        content = exported.content,
                        tags = listOf(exported.setting_type.ifBlank { "设定" }, "导入"),
                        updatedAt = "刚刚",
                    ),
                )
            }
            // Chapter outlines are rebuilt in the labelled form the chapter parsers read, with ids
            // that carry the chapter number.
            payload.outline_chapters.forEach { exported ->
                add(
                    OutlineMaterial(
                        id = "out-$now-chapter-${exported.chapter_no}",
                        novelId = novel.id,
                        type = "chapter_outline",
                        title = exported.title.ifBlank { "第 ${exported.chapter_no} 章" },
                        content = buildImportedChapterOutlineContent(
                            title = exported.title.ifBlank { "第 ${exported.chapter_no} 章" },
                            summary = exported.summary,
                            detailOutline = exported.detail_outline,
                            hook = exported.ending_hook,
                        ),
                        tags = listOf("章节细纲", "导入"),
                        updatedAt = "刚刚",
                    ),
                )
            }
        }

        // Imported items are prepended so they appear first, and the author's total word count is
        // recomputed from all novels.
        novels = listOf(novel) + novels
        characters = importedCharacters + characters
        outlines = importedOutlines + outlines
        profile = profile.copy(totalWords = totalNovelWords())

        // Selection moves to the new novel and its first chapter only when asked; bundle imports
        // leave the current selection as it was.
        if (selectImportedProject) {
            selectedNovelId = novel.id
            selectedChapterId = novel.volumes.firstOrNull()?.chapters?.firstOrNull()?.id.orEmpty()
        }
        return novel
    }

    /**
     * Example: with "星河" taken, the result is "星河（导入2）", or "星河（导入3）" if that is taken too. A
     * blank base becomes the default import title before the check.
     */
    private fun uniqueImportedNovelTitle(baseTitle: String): String {
        val safeBaseTitle = baseTitle.trim().ifBlank { "导入项目" }
        if (novels.none { it.title == safeBaseTitle }) return safeBaseTitle
        var index = 2
        while (true) {
            val candidate = "$safeBaseTitle（导入$index）"
            if (novels.none { it.title == candidate }) return candidate
            index += 1
        }
    }

    /**
     * Settings typed as world, or whose name contains 世界 or 设定, are joined as "name：content"
     * paragraphs separated by blank lines.
     */
    private fun buildImportedWorldview(settings: List<ProjectExportSetting>): String {
        val worldSettings = settings.filter { setting ->
            setting.setting_type == "world" ||
                setting.name.contains("世界") ||
                setting.name.contains("设定")
        }
        return worldSettings.joinToString(separator = "\n\n") { setting ->
            "${setting.name.ifBlank { "设定" }}：${setting.content}"
        }.trim()
    }

    /**
     * The label goes into the pattern unescaped, and the value runs to the end of that line.
     * Example: notes "关系：同门\n能力：御剑" with label 关系 give "同门".
     */
    private fun extractImportedCharacterField(source: String, label: String): String {
        return Regex("""$label[：:]\s*(.+)""").find(source)?.groupValues?.getOrNull(1)?.trim().orEmpty()
    }

    /**
     * Example: "第 12 章 夜归" gives 12. A title without this pattern gives 0, which callers treat as
     * having no number.
     */
    private fun extractChapterOrder(title: String): Int {
        return Regex("""第\s*(\d+)\s*章""").find(title)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
    }

    /**
     * Lines are trimmed, and for each line the labels are tried in list order, so prefixed forms
     * are listed before bare ones. The first matching line wins; no match gives an empty string.
     */
    private fun extractOutlineField(content: String, labels: List<String>): String {
        return content.lines()
            .map { it.trim() }
            .firstNotNullOfOrNull { line ->
                labels.firstNotNullOfOrNull { label ->
                    line.takeIf { it.startsWith(label) }?.substringAfter(label)?.trim()
                }
            }
            .orEmpty()
    }

    /**
     * An inline value after the label is returned directly. Otherwise the block runs until the
     * next line that starts with "- " and contains a full-width colon. Example: "- 细纲：\n1. A\n2.
     * B\n- 章节尾钩：X" gives "1. A\n2. B".
     */
    private fun extractOutlineBlock(content: String, labels: List<String>): String {
        val lines = content.lines()
        val startIndex = lines.indexOfFirst { line -> labels.any { label -> line.trim().startsWith(label) } }
        if (startIndex < 0) return ""
        val headerLine = lines[startIndex].trim()
        val inlineValue = labels.firstNotNullOfOrNull { label ->
            headerLine.takeIf { it.startsWith(label) }?.substringAfter(label)?.trim()
        }.orEmpty()
        if (inlineValue.isNotBlank()) return inlineValue
        // Without an inline value, collect the following lines until the next "- 字段：" line.
        val blockLines = mutableListOf<String>()
        for (index in startIndex + 1 until lines.size) {
            val line = lines[index]
            val trimmed = line.trim()
            if (trimmed.startsWith("- ") && trimmed.contains("：")) break
            blockLines += line
        }
        return blockLines.joinToString("\n").trim()
    }


    /**
     * Writes the same labelled lines that extractOutlineField, extractOutlineBlock and the chapter
     * block parsers read back, with the detail outline on the lines under its label.
     */
    private fun buildImportedChapterOutlineContent(
        title: String,
        summary: String,
        detailOutline: String,
        hook: String
    ): String = buildString {
        append(title.trim())
        append("\n- 本章摘要：")
        append(summary.trim())
        append("\n- 细纲：\n")
        append(detailOutline.trim())
        append("\n- 章节尾钩：")
        append(hook.trim())
    }.trim()

    /**
     * Sums each novel's stored total rather than recounting chapters.
     */
    private fun totalNovelWords(): Int = novels.sumOf { it.totalWords }

    /**
     * Date keys are compared as yyyy-MM-dd strings; yesterday is taken as exactly 24 hours before
     * now.
     */
    private fun todayDateKey(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    private fun yesterdayDateKey(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(System.currentTimeMillis() - 86_400_000L))

    /**
     * A count stored under an earlier date reads as 0 without changing the stored profile.
     */
    val todayWrittenWords: Int
        get() = if (profile.todayWordsDate == todayDateKey()) profile.todayWords else 0

    // The streak only counts while the last write happened today or yesterday.
    val currentStreakDays: Int
        get() = if (profile.lastWriteDate != todayDateKey() && profile.lastWriteDate != yesterdayDateKey()) 0
        else profile.streakDays

    val totalWrittenWords: Int
        get() = totalNovelWords()

    /**
     * Writes the date-adjusted values back into the profile, so a stale daily count and a lapsed
     * streak are also reset in stored state.
     */
    internal fun refreshWritingStats() {
        profile = profile.copy(
            todayWords = todayWrittenWords,
            todayWordsDate = todayDateKey(),
            totalWords = totalNovelWords(),
            streakDays = currentStreakDays
        )
    }

    /**
     * Only a positive delta adds to today's words, changes the streak and moves lastWriteDate; a
     * negative delta still refreshes the total and the date key. Example: last write yesterday
     * with a streak of 4, then adding 300 words today, gives a streak of 5 and today's count 300.
     */
    private fun registerWritingDelta(delta: Int) {
        val today = todayDateKey()
        // Writing again today keeps the streak, writing after yesterday extends it, otherwise it restarts at 1.
        val nextStreak = when {
            // A same-day write keeps the streak and counts as at least one day.
            profile.lastWriteDate == today -> profile.streakDays.coerceAtLeast(1)
            profile.lastWriteDate == yesterdayDateKey() -> profile.streakDays + 1
            else -> 1
        }
        profile = profile.copy(
            todayWords = (if (profile.todayWordsDate == today) profile.todayWords else 0) + maxOf(0, delta),
            totalWords = totalNovelWords(),
            streakDays = if (delta > 0) nextStreak else profile.streakDays,
            todayWordsDate = today,
            lastWriteDate = if (delta > 0) today else profile.lastWriteDate
        )
    }

    /**
     * The refreshed cache is assigned only when it differs, so repeated checks with no change make
     * no state write.
     */
    private fun currentLicenseCache(): LicenseCache {
        val cache = licenseService.refreshCache(licenseCache)
        if (cache != licenseCache) {
            licenseCache = cache
        }
        return cache
    }

    private fun hasActivatedSoftwareLicense(): Boolean = currentLicenseCache().isActive

    /**
     * Entry-point guard: opens the license dialog and returns false instead of throwing, so UI
     * callers can just stop.
     */
    fun ensureSoftwareLicenseDialogForAiEntry(): Boolean {
        if (hasActivatedSoftwareLicense()) {
            return true
        }
        dialog = RootDialog.SoftwareLicense
        return false
    }

    /**
     * Unlike the entry guard, this throws an IllegalStateException after opening the license
     * dialog, which aborts the AI work in progress. The message is chosen in order: expired, not
     * yet verified, then never activated.
     */
    private fun ensureSoftwareLicenseForAi() {
        val cache = currentLicenseCache()
        if (!cache.isActive) {
            dialog = RootDialog.SoftwareLicense
            error(
                when {
                    cache.hasLicense && cache.isExpired -> "软件授权已到期，当前无法使用 AI 生成功能，请续费后重新校验授权。"
                    cache.hasLicense && !cache.isVerified -> "软件授权尚未完成校验，当前无法使用 AI 生成功能，请先校验授权。"
                    else -> "软件尚未激活，当前无法使用 AI 生成功能，请先完成授权激活。"
                }
            )
        }
    }

    /**
     * The license check runs first, so a blocked request is not counted. Quota is reduced only
     * when an API key is set, and never below 0.
     */
    private fun recordAIUsage() {
        ensureSoftwareLicenseForAi()
        profile = profile.copy(
            aiGenerationsCount = profile.aiGenerationsCount + 1,
            quotaRemaining = if (aiConfig.hasApiKey) (profile.quotaRemaining - 1).coerceAtLeast(0) else profile.quotaRemaining
        )
        persistAsync()
    }

    /**
     * Every plain-text request passes the license check and then requireContent on the detailed
     * client result.
     */
    private suspend fun requestAIText(systemPrompt: String, userPrompt: String): String {
        ensureSoftwareLicenseForAi()
        return aiClient.completeDetailed(aiConfig, systemPrompt, userPrompt).requireContent()
    }

    fun toggleTheme() {
        themeMode = if (themeMode == ThemeMode.DARK) ThemeMode.LIGHT else ThemeMode.DARK
        persistAsync()
    }

    fun openMainTab(tab: MainTab) {
        activeTab = tab
        currentScreen = AppScreen.MAIN
    }

    /**
     * Falls back to the first novel when the selected id is empty or unknown; null only when there
     * are no novels.
     */
    fun currentNovel(): Novel? = novels.firstOrNull { it.id == selectedNovelId } ?: novels.firstOrNull()

    /**
     * Falls back to the first chapter of the first volume when the selected chapter is not in this
     * novel.
     */
    fun currentChapter(): Chapter? {
        val novel = currentNovel() ?: return null
        return novel.volumes.flatMap { it.chapters }.firstOrNull { it.id == selectedChapterId }
            ?: novel.volumes.firstOrNull()?.chapters?.firstOrNull()
    }

    fun currentBook(): BookstoreItem? = bookstoreItems.firstOrNull { it.id == selectedBookstoreId } ?: bookstoreItems.firstOrNull()

    /**
     * These navigation calls persist the selection. backToMain and openMainTab change only the
     * screen and do not save.
     */
    fun openChapterList(novelId: String) {
        selectedNovelId = novelId
        currentScreen = AppScreen.CHAPTER_LIST
        persistAsync()
    }

    fun openEditor(novelId: String, chapterId: String) {
        selectedNovelId = novelId
        selectedChapterId = chapterId
        currentScreen = AppScreen.EDITOR
        persistAsync()
    }

    fun openNovelDetail(bookId: String) {
        selectedBookstoreId = bookId
        currentScreen = AppScreen.NOVEL_DETAIL
        persistAsync()
    }

    fun openReader(bookId: String) {
        selectedBookstoreId = bookId
        currentScreen = AppScreen.READER
        persistAsync()
    }

    fun backToMain() {
        currentScreen = AppScreen.MAIN
    }

    /**
     * Removes the novel along with its outlines, characters and memory archive. The selection is
     * cleared only if it pointed at this novel, and total words are recomputed.
     */
    fun deleteNovel(id: String) {
        novels = novels.filterNot { it.id == id }
        outlines = outlines.filterNot { it.novelId == id }
        characters = characters.filterNot { it.novelId == id }
        fourDimMemories = fourDimMemories - id
        if (selectedNovelId == id) {
            selectedNovelId = ""
            selectedChapterId = ""
        }
        profile = profile.copy(totalWords = totalNovelWords())
        persistAsync()
    }

    /**
     * Creates a draft novel with its planned chapters in one volume, prepends it, selects its
     * first chapter and optionally opens the editor. All ids share one millisecond timestamp.
     */
    fun addNewNovel(
        title: String,
        genre: String,
        summary: String,
        worldview: String,
        cover: CoverPreset,
        plannedChapters: Int,
        characterProfile: String,
        chapterTitles: List<String> = emptyList(),
        seedFirstChapterContent: Boolean = true,
        openEditorAfterCreate: Boolean = true,
        extraTags: List<String> = emptyList()
    ): Novel {
        // Example: plannedChapters 0 becomes 1, and values above MAX_PLANNED_CHAPTERS are cut down
        // to it.
        val safePlannedChapters = plannedChapters.coerceIn(1, MAX_PLANNED_CHAPTERS)
        val now = System.currentTimeMillis()
        val chapterId = "chap-$now"
        val novelId = "novel-$now"
        // The seeded total of 20 equals the seeded first chapter's word count. Tags are the genre,
        // a fixed tag and any non-blank extra tags, with duplicates removed.
        val novel = Novel(
            id = novelId,
            title = title,
            cover = cover,
            genre = genre,
            summary = summary,
            worldview = worldview,
            plannedChapters = safePlannedChapters,
            status = NovelStatus.DRAFT,
            totalWords = if (seedFirstChapterContent) 20 else 0,
            updatedAt = "刚刚",
            createdAt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()),
            author = profile.nickname,
            tags = (listOf(genre, "AI Agent 协同") + extraTags.filter { it.isNotBlank() }).distinct(),
            volumes = listOf(
                Volume(
                    id = "vol-$now",
                    title = "第一卷：卷名（可修改）",
                    chapters = List(safePlannedChapters) { index ->
                        val inputTitle = chapterTitles.getOrNull(index)?.trim().orEmpty()
                        // The first chapter id is exactly chap-<time>, which is what
                        // selectedChapterId is set to below; later chapters append their 1-based
                        // number. Titles come from chapterTitles by position and fall back to
                        // numbered placeholders.
                        Chapter(
                            id = if (index == 0) chapterId else "$chapterId-${index + 1}",
                            title = inputTitle.ifBlank { if (index == 0) "第 1 章 黄金开篇" else "第 ${index + 1} 章 待拟标题" },
                            content = if (index == 0 && seedFirstChapterContent) "这是一个全新的故事，从这里开始写作……" else "",
                            wordCount = if (index == 0 && seedFirstChapterContent) 20 else 0,
                            status = ChapterStatus.DRAFT,
                            updatedAt = "刚刚",
                            order = index + 1
                        )
                    }
                )
            )
        )
        novels = listOf(novel) + novels
        if (characterProfile.isNotBlank()) {
            val lines = characterProfile.lines().map { it.trim() }.filter { it.isNotBlank() }
            // A non-blank profile becomes one protagonist card. Labelled fields are extracted, and
            // the first and second lines serve as identity and quote fallbacks. Example: first
            // line "阿明，十七岁少年。" with no name label gives the name "阿明", the text before the first
            // "，" or "。", cut to 12 characters.
            val extractedName = extractField(characterProfile, "姓名", "名字", "角色名")
            addCharacter(
                CharacterCard(
                    id = "char-$now",
                    novelId = novel.id,
                    novelTitle = novel.title,
                    name = extractedName.ifBlank { lines.firstOrNull()?.substringBefore("，")?.substringBefore("。")?.take(12).orEmpty().ifBlank { "核心角色" } },
                    role = "主角",
                    identity = extractField(characterProfile, "身份", "定位", "角色").ifBlank { lines.firstOrNull() ?: "核心角色" },
                    personality = extractField(characterProfile, "性格", "个性").ifBlank { "性格待补充" },
                    appearance = extractField(characterProfile, "外貌", "外貌特征", "长相").ifBlank { "外貌待补充" },
                    relationship = "关系待补充",
                    quote = lines.getOrNull(1) ?: "代表台词待补充",
                    avatarColor = Color(0xFF165DFF)
                )
            )
        }
        selectedNovelId = novel.id
        selectedChapterId = chapterId
        if (openEditorAfterCreate) {
            currentScreen = AppScreen.EDITOR
        }
        // Closes any dialog and recomputes total words before saving.
        dialog = RootDialog.None
        profile = profile.copy(totalWords = totalNovelWords())
        persistAsync()
        return novel
    }


    // Returns the first non-blank value that follows any of the given labels.
    private fun extractField(text: String, vararg labels: String): String {
        // Labels are tried in order and go into the pattern unescaped. The value is the rest of
        // the line after a full-width or ASCII colon, and the first non-blank value wins.
        for (label in labels) {
            val match = Regex("$label[：:]\\s*(.+)").find(text)
            val value = match?.groupValues?.getOrNull(1)?.trim()
            if (!value.isNullOrBlank()) return value
        }
        return ""
    }

    /**
     * A blank response returns the client's error, or a default, without showing anything. Content
     * that is not a JSON object shows the failure message and returns the same text; callers
     * decide whether to throw.
     */
    private suspend fun requestAIJson(systemPrompt: String, userPrompt: String): JsonRequestResult {
        ensureSoftwareLicenseForAi()
        val response = aiClient.completeJsonDetailed(aiConfig, systemPrompt, userPrompt)
        val content = response.content.orEmpty()
        if (content.isBlank()) {
            return JsonRequestResult(errorMessage = response.errorMessage ?: "模型未返回结构化结果。")
        }

        val message = "原因：模型返回的结构化内容解析失败。\n解决办法：请重新生成，若持续出现，请检查模型是否支持 JSON 输出。"
        val root = runCatching { JSONObject(content) }.getOrNull()
            ?: run {
                showAIFailure(message)
                return JsonRequestResult(errorMessage = message)
            }

        return JsonRequestResult(json = root)
    }

    /**
     * Chunks are passed on as they arrive. The result carries text only when the final content is
     * non-blank, and otherwise the client's error message.
     */
    private suspend fun requestAIStreamingText(
        systemPrompt: String,
        userPrompt: String,
        onChunk: suspend (String) -> Unit
    ): TextRequestResult {
        ensureSoftwareLicenseForAi()
        val response = aiClient.completeStreamingDetailed(
            config = aiConfig,
            systemPrompt = systemPrompt,
            userPrompt = userPrompt,
            onChunk = { chunk -> onChunk(chunk) }
        )
        val content = response.content.orEmpty()
        return if (content.isBlank()) {
            TextRequestResult(errorMessage = response.errorMessage)
        } else {
            TextRequestResult(text = response.content)
        }
    }

    /**
     * Example: {"role_type":"主角","name":"阿明","goal":"复仇"} at index 0 gives "1. 主角：阿明\n目标：复仇".
     * Numbering follows the array index, so an entry that is not an object leaves a gap;
     * characters are separated by blank lines.
     */
    private fun formatCharacterProfileFromJson(charactersJson: JSONArray?): String {
        if (charactersJson == null || charactersJson.length() == 0) return ""

        return (0 until charactersJson.length()).mapNotNull { index ->
            val character = charactersJson.optJSONObject(index) ?: return@mapNotNull null
            val roleType = character.optString("role_type").trim().ifBlank { "角色" }
            val name = character.optString("name").trim().ifBlank { "未命名角色${index + 1}" }
            buildList {
                add("${index + 1}. ${roleType}：${name}")
                character.optString("background").trim().takeIf { it.isNotBlank() }?.let {
                    add("身份/背景：$it")
                }
                character.optString("personality").trim().takeIf { it.isNotBlank() }?.let {
                    add("性格：$it")
                }
                character.optString("goal").trim().takeIf { it.isNotBlank() }?.let {
                    add("目标：$it")
                }
                character.optString("notes").trim().takeIf { it.isNotBlank() }?.let {
                    add("备注：$it")
                }
            }.joinToString("\n")
        }.joinToString("\n\n")
    }

    /**
     * Settings with blank content are dropped, and a non-blank type becomes a "[type] " prefix.
     * Numbering follows the array index.
     */
    private fun formatSettingsFromJson(settingsJson: JSONArray?): String {
        if (settingsJson == null || settingsJson.length() == 0) return ""

        return (0 until settingsJson.length()).mapNotNull { index ->
            val setting = settingsJson.optJSONObject(index) ?: return@mapNotNull null
            val name = setting.optString("name").trim().ifBlank { "设定${index + 1}" }
            val settingType = setting.optString("setting_type").trim()
            val content = setting.optString("content").trim()
            if (content.isBlank()) null else {
                val prefix = if (settingType.isBlank()) "" else "[$settingType] "
                "${index + 1}. $prefix$name：$content"
            }
        }.joinToString("\n")
    }

    /**
     * Either part may be empty. The settings list gets its own heading, and the result is empty
     * when both parts are blank.
     */
    private fun buildWorldviewText(worldBuilding: String, settingsText: String): String {
        return listOfNotNull(
            worldBuilding.trim().takeIf { it.isNotBlank() },
            settingsText.takeIf { it.isNotBlank() }?.let { "关键设定：\n$it" }
        ).joinToString("\n\n").trim()
    }

    /**
     * The heading names match those parseStoryBibleDraftFromText looks for inside the master
     * outline, so a rendered outline can be parsed back; the extra notes go under the style
     * heading.
     */
    private fun buildMasterOutlineFromBible(bible: StoryBibleDraft): String {
        return buildString {
            if (bible.storyMainline.isNotBlank()) {
                append("【主线推进】\n")
                append(bible.storyMainline)
                append("\n\n")
            }
            if (bible.endingPlan.isNotBlank()) {
                append("【终局方向】\n")
                append(bible.endingPlan)
                append("\n\n")
            }
            if (bible.characterArcs.isNotBlank()) {
                append("【人物弧线】\n")
                append(bible.characterArcs)
                append("\n\n")
            }
            if (bible.worldBuilding.isNotBlank()) {
                append("【世界搭建】\n")
                append(bible.worldBuilding)
                append("\n\n")
            }
            if (bible.coreForeshadowing.isNotBlank()) {
                append("【核心伏笔】\n")
                append(bible.coreForeshadowing)
                append("\n\n")
            }
            if (bible.extraNotes.isNotBlank()) {
                append("【文风设定】\n")
                append(bible.extraNotes)
            }
        }.trim()
    }

    /**
     * A separator is added only between sections that are present, so missing parts leave no blank
     * gaps.
     */
    private fun buildProjectOverviewOutline(
        summary: String,
        characterProfile: String,
        worldview: String,
        styleGuide: String,
        masterOutline: String
    ): String {
        return buildString {
            if (summary.isNotBlank()) {
                append("【故事简介】\n")
                append(summary)
            }
            if (characterProfile.isNotBlank()) {
                if (isNotEmpty()) append("\n\n")
                append("【人物设定】\n")
                append(characterProfile)
            }
            if (worldview.isNotBlank()) {
                if (isNotEmpty()) append("\n\n")
                append("【世界观设定】\n")
                append(worldview)
            }
            if (styleGuide.isNotBlank()) {
                if (isNotEmpty()) append("\n\n")
                append("【小说文风设定】\n")
                append(styleGuide)
            }
            if (masterOutline.isNotBlank()) {
                if (isNotEmpty()) append("\n\n")
                append("【总纲】\n")
                append(masterOutline)
            }
        }.trim()
    }

    /**
     * Each non-blank part becomes one labelled paragraph in a fixed order; the result is the
     * long-term memory text stored on the draft.
     */
    private fun buildMemoryFromBible(
        summary: String,
        storyMainline: String,
        characterArcs: String,
        worldBuilding: String,
        coreForeshadowing: String,
        extraNotes: String
    ): String {
        return buildString {
            if (summary.isNotBlank()) append("故事基线：$summary\n\n")
            if (storyMainline.isNotBlank()) append("主线推进：$storyMainline\n\n")
            if (characterArcs.isNotBlank()) append("人物关系与弧线：$characterArcs\n\n")
            if (worldBuilding.isNotBlank()) append("世界规则：$worldBuilding\n\n")
            if (coreForeshadowing.isNotBlank()) append("伏笔与隐藏线索：$coreForeshadowing\n\n")
            if (extraNotes.isNotBlank()) append("续写约束：$extraNotes")
        }.trim()
    }
    /**
     * Uses the same section headings that parseStoryPlan reads, so stream text built from this
     * preview can be parsed back when a draft is restored.
     */
    private fun renderStoryPlanBasePreview(
        summary: String,
        characterProfile: String,
        worldview: String,
        masterOutline: String
    ): String {
        return buildString {
            if (summary.isNotBlank()) {
                append("【故事简介】\n")
                append(summary)
            }
            if (characterProfile.isNotBlank()) {
                if (isNotEmpty()) append("\n\n")
                append("【角色设定】\n")
                append(characterProfile)
            }
            if (worldview.isNotBlank()) {
                if (isNotEmpty()) append("\n\n")
                append("【世界观】\n")
                append(worldview)
            }
            if (masterOutline.isNotBlank()) {
                if (isNotEmpty()) append("\n\n")
                append("【总纲】\n")
                append(masterOutline)
            }
        }.trim()
    }

    /**
     * The light form, without detail outline or hook. Empty conflict and character lines are left
     * out, while the summary and target words are always written.
     */
    internal fun buildLightOutlineBlock(chapter: StructuredChapterOutline): String {
        return buildString {
            append("${normalizeChapterTitle(chapter.title, chapter.chapterNo)}\n")
            append("- 本章摘要：${chapter.summary}\n")
            if (chapter.keyConflict.isNotBlank()) {
                append("- 核心冲突：${chapter.keyConflict}\n")
            }
            if (chapter.charactersInvolved.isNotBlank()) {
                append("- 涉及角色：${chapter.charactersInvolved}\n")
            }
            append("- 目标字数：${chapter.targetWords}")
        }.trim()
    }

    // Chapters without a detail outline and ending hook are stored as the light block.
    private fun buildStoredChapterOutlineBlock(chapter: StructuredChapterOutline): String {
        return if (chapter.detailOutline.isBlank() && chapter.endingHook.isBlank()) {
            buildLightOutlineBlock(chapter)
        } else {
            buildChapterOutlineBlock(chapter)
        }
    }

    /**
     * A null material gives blank fields, the fallback title and defaultTargetWords, so callers
     * can treat a missing outline like an empty one.
     */
    private fun parseStructuredChapterOutlineFromMaterial(
        outline: OutlineMaterial?,
        chapterNo: Int,
        fallbackTitle: String,
        defaultTargetWords: Int
    ): StructuredChapterOutline {
        val content = outline?.content.orEmpty()
        // The title comes from the content's first line, then the material's title, then the
        // fallback.
        val rawTitle = extractChapterTitle(content).ifBlank { outline?.title?.trim().orEmpty().ifBlank { fallbackTitle } }
        return StructuredChapterOutline(
            chapterNo = chapterNo,
            title = normalizeChapterTitle(rawTitle, chapterNo),
            summary = extractChapterSummary(content),
            detailOutline = extractChapterDetailOutline(content),
            endingHook = extractChapterEndingHook(content),
            keyConflict = extractChapterBlockField(content, "核心冲突"),
            charactersInvolved = extractChapterBlockField(content, "涉及角色"),
            targetWords = extractChapterTargetWords(content, defaultTargetWords)
        )
    }

    // Outline handling for chapters, the hook outline sync, and the recent-chapter context builder
    // used when writing a chapter.

    internal fun upsertChapterOutlineMaterial(
        novel: Novel,
        chapter: StructuredChapterOutline,
        existingOutline: OutlineMaterial? = null
    ) {
        // An existing material keeps its id and is updated; otherwise a new time-based id is
        // added. The tag records whether only a light summary or a detail outline is stored.
        val outline = OutlineMaterial(
            id = existingOutline?.id ?: "out-${System.currentTimeMillis()}-chapter-${chapter.chapterNo}",
            novelId = novel.id,
            type = "chapter_outline",
            title = normalizeChapterTitle(chapter.title, chapter.chapterNo),
            content = buildStoredChapterOutlineBlock(chapter),
            tags = listOf(if (chapter.detailOutline.isBlank() && chapter.endingHook.isBlank()) "AI 分章摘要" else "AI 细纲", novel.genre),
            updatedAt = "刚刚"
        )
        if (existingOutline == null) addOutline(outline) else updateOutline(outline)
    }

    /**
     * Rebuilds the novel's hook summary from all its chapter outlines. Outlines without a number
     * in their title use their list position, and the summary material is found by a title that
     * contains "章节钩子".
     */
    fun syncNovelHooksOutline(novel: Novel) {
        val chapterOutlines = outlines
            .filter { it.novelId == novel.id && it.type == "chapter_outline" }
            .mapIndexed { index, outline ->
                val chapterOrder = extractChapterOrder(outline.title).takeIf { it > 0 } ?: (index + 1)
                parseStructuredChapterOutlineFromMaterial(outline, chapterOrder, outline.title, 2500)
            }
            .sortedBy { it.chapterNo }
        val hooksContent = buildHooksSummary(chapterOutlines)
        val existing = outlines.firstOrNull { it.novelId == novel.id && it.title.contains("章节钩子") }
        // With no hooks left, the summary material is deleted rather than saved empty.
        if (hooksContent.isBlank()) {
            existing?.let { deleteOutline(it.id) }
            return
        }
        val outline = OutlineMaterial(
            id = existing?.id ?: "out-${System.currentTimeMillis()}-hooks",
            novelId = novel.id,
            type = "foreshadow",
            title = "《${novel.title}》章节钩子",
            content = hooksContent,
            tags = listOf("AI 钩子", novel.genre),
            updatedAt = "刚刚"
        )
        if (existing == null) addOutline(outline) else updateOutline(outline)
    }

    /**
     * Makes sure a chapter outline has both a detail outline and a hook before the body is
     * written. A missing novel returns a placeholder without calling the model, and a stored
     * outline that already has both is returned unchanged.
     */
    private suspend fun ensureChapterOutlineReadyForWriting(
        novelId: String,
        chapterOrder: Int,
        fallbackTitle: String,
        recentContext: String
    ): StructuredChapterOutline {
        val novel = novels.firstOrNull { it.id == novelId }
            ?: return StructuredChapterOutline(
                chapterNo = chapterOrder,
                title = normalizeChapterTitle(fallbackTitle, chapterOrder),
                summary = "",
                keyConflict = "",
                charactersInvolved = "",
                endingHook = "",
                detailOutline = "",
                targetWords = 2500
            )
        val existingOutline = outlines.firstOrNull {
            it.novelId == novelId && it.type == "chapter_outline" && matchesChapterOrder(it.title, chapterOrder)
        }
        var currentChapter = parseStructuredChapterOutlineFromMaterial(existingOutline, chapterOrder, fallbackTitle, 2500)

        // A blank summary gets a generic one, which is also what gets stored if generation
        // follows.
        if (currentChapter.summary.isBlank()) {
            currentChapter = currentChapter.copy(
                summary = "围绕《${novel.title}》主线推进第 $chapterOrder 章冲突，并为后续章节抬高风险。"
            )
        }
        if (currentChapter.detailOutline.isNotBlank() && currentChapter.endingHook.isNotBlank()) {
            return currentChapter
        }

        val chapterOutlines = outlines
            .filter { it.novelId == novelId && it.type == "chapter_outline" }
            .mapIndexed { index, outline ->
                val chapterNo = extractChapterOrder(outline.title).takeIf { it > 0 } ?: (index + 1)
                parseStructuredChapterOutlineFromMaterial(outline, chapterNo, outline.title, currentChapter.targetWords)
            }.sortedBy { it.chapterNo }

        // Archive and memory cover chapters before this one. The archive step can make its own
        // model calls when earlier chapters are not yet archived.
        ensureFourDimArchiveForWriting(novelId, chapterOrder)
        val systemPrompt = "你是中文网文章节策划编辑。请先完善当前章细纲和尾钩，再交给正文写作，不要输出解释。"
        val userPrompt = """
                请基于当前作品资料，只完善当前章节的“细纲”和“章节尾钩”，暂时不要写正文。

                作品：${novel.title}
                题材：${novel.genre}
                当前章节：第 $chapterOrder 章
                当前标题：${normalizeChapterTitle(currentChapter.title, chapterOrder)}

                【长期记忆】
                ${buildNovelMemory(novelId, chapterOrder)}

                【分章摘要索引】
                ${buildOutlineIndex(chapterOutlines).ifBlank { "暂无章节索引，请围绕作品主线补全当前章节。" }}

                【当前章节摘要】
                ${currentChapter.summary}

                【当前章节核心冲突】
                ${currentChapter.keyConflict.ifBlank { "请基于摘要提炼核心冲突" }}

                【当前章节涉及角色】
                ${currentChapter.charactersInvolved.ifBlank { "请结合当前主线补全" }}

                【最近章节记忆】
                ${recentContext.ifBlank { "暂无已完成前文，本章将作为正式正文的起始章节。" }}

                请只输出当前这一章，严格使用下面格式：
                ${normalizeChapterTitle(currentChapter.title, chapterOrder)}
                - 本章摘要：${currentChapter.summary}
                - 核心冲突：优化后的核心冲突
                - 涉及角色：优化后的涉及角色
                - 目标字数：${currentChapter.targetWords}
                - 细纲：
                1. 第一条推进分点
                2. 第二条推进分点
                3. 第三条推进分点
                4. 第四条推进分点
                - 章节尾钩：一句话有效尾钩

                要求：
                1. 细纲必须紧贴当前摘要，不要偏离主线；
                2. 先补完可直接写正文的事件推进，再给出有效尾钩；
                3. 尾钩必须能直接承接下一章，避免空泛口号。
            """.trimIndent()

        // The reply is parsed into the current outline. Validation shows the failure message and
        // throws when the detail or hook is still missing, so nothing is stored in that case.
        val regenerated = requestAIText(systemPrompt, userPrompt)
        currentChapter = parseStructuredChapterDetailFromText(regenerated, currentChapter)
        validateGeneratedOutline(currentChapter, requireDetail = true, requireHook = true)

        // The outline is stored before returning, and the hook summary is rebuilt so it includes
        // the new hook.
        upsertChapterOutlineMaterial(novel, currentChapter, existingOutline)
        syncNovelHooksOutline(novel)
        return currentChapter
    }

    /**
     * Fill modes target only a blank detail outline, regenerate modes always target it, and
     * hook-only modes never do.
     */
    private fun shouldGenerateDetail(mode: BatchOutlinePolishMode, chapter: StructuredChapterOutline): Boolean {
        return when (mode) {
            BatchOutlinePolishMode.FILL_DETAIL_ONLY -> chapter.detailOutline.isBlank()
            BatchOutlinePolishMode.REGENERATE_DETAIL_ONLY -> true
            BatchOutlinePolishMode.FILL_HOOK_ONLY, BatchOutlinePolishMode.REGENERATE_HOOK_ONLY -> false
            BatchOutlinePolishMode.FILL_MISSING_BOTH -> chapter.detailOutline.isBlank()
            BatchOutlinePolishMode.REGENERATE_BOTH -> true
        }
    }

    /**
     * Example: FILL_MISSING_BOTH on a chapter that has a detail outline but no hook generates only
     * the hook.
     */
    private fun shouldGenerateHook(mode: BatchOutlinePolishMode, chapter: StructuredChapterOutline): Boolean {
        return when (mode) {
            BatchOutlinePolishMode.FILL_DETAIL_ONLY, BatchOutlinePolishMode.REGENERATE_DETAIL_ONLY -> false
            BatchOutlinePolishMode.FILL_HOOK_ONLY -> chapter.endingHook.isBlank()
            BatchOutlinePolishMode.REGENERATE_HOOK_ONLY -> true
            BatchOutlinePolishMode.FILL_MISSING_BOTH -> chapter.endingHook.isBlank()
            BatchOutlinePolishMode.REGENERATE_BOTH -> true
        }
    }

    /**
     * Only earlier chapters with text are used, within the character and chapter budgets for the
     * configured model; a placeholder sentence is returned when none exist.
     */
    private fun buildRecentChapterContext(novelId: String, chapterOrder: Int): String {
        val novel = novels.firstOrNull { it.id == novelId } ?: return "暂无已完成前文，本章将作为正式正文的起始章节。"
        val budgets = memoryBudgets(aiConfig.model)
        return formatRecentFullTexts(
            novel.volumes.flatMap { it.chapters }
                .filter { it.order < chapterOrder && it.content.isNotBlank() }
                .sortedBy { it.order },
            budgets.recentFullTextChars,
            budgets.recentChapterLimit
        ).ifBlank { "暂无已完成前文，本章将作为正式正文的起始章节。" }
    }


    /**
     * Uses the title of the chapter with this order, or a numbered placeholder when that chapter
     * does not exist.
     */
    private fun findChapterTitleForOutline(novelId: String, chapterOrder: Int): String {
        val chapter = novels.firstOrNull { it.id == novelId }?.volumes?.flatMap { it.chapters }?.firstOrNull { it.order == chapterOrder }
        return normalizeChapterTitle(chapter?.title.orEmpty(), chapterOrder)
    }

    /**
     * Returns the chapter with this order, adding chapters one at a time until it exists. Returns
     * null when the novel is missing, when chapters already go past the order without it, or when
     * addNewChapter refuses at the chapter limit.
     */
    internal fun findOrCreateChapterDraft(novelId: String, chapterOrder: Int, titleHint: String): Chapter? {
        novels.firstOrNull { it.id == novelId }?.volumes?.flatMap { it.chapters }?.firstOrNull { it.order == chapterOrder }?.let { return it }
        // Append chapters one by one until the requested order exists
        do {
            val novel = novels.firstOrNull { it.id == novelId } ?: return null
            val chapters = novel.volumes.flatMap { it.chapters }
            chapters.firstOrNull { it.order == chapterOrder }?.let { return it }
            val maxOrder = chapters.maxOfOrNull { it.order } ?: 0
            // Example: highest order 3 and requested 5 add chapters 4 and 5 and return chapter 5.
            // A highest order of 7 with no chapter 5 returns null.
            if (maxOrder > chapterOrder) {
                return null
            }
        } while (addNewChapter(novelId, normalizeChapterTitle(titleHint, maxOrder + 1)) != null)
        return null
    }

    /**
     * Reads the stored outline for the chapter without generating anything.
     */
    internal fun parseChapterOutlineByOrder(novelId: String, chapterOrder: Int): StructuredChapterOutline {
        val outline = outlines.firstOrNull { it.novelId == novelId && it.type == "chapter_outline" && matchesChapterOrder(it.title, chapterOrder) }
        return parseStructuredChapterOutlineFromMaterial(outline, chapterOrder, findChapterTitleForOutline(novelId, chapterOrder), 2500)
    }

    /**
     * Returns false without calling the model when the novel is missing or the mode needs neither
     * field. Otherwise it generates, validates only the fields the mode requires, and stores the
     * merged outline.
     */
    internal suspend fun polishChapterOutlineByMode(novelId: String, chapterOrder: Int, mode: BatchOutlinePolishMode): Boolean {
        val novel = novels.firstOrNull { it.id == novelId }
        if (novel == null) {
            return false
        }
        val currentTitle = findChapterTitleForOutline(novelId, chapterOrder)
        val existingOutline = outlines.firstOrNull { it.novelId == novelId && it.type == "chapter_outline" && matchesChapterOrder(it.title, chapterOrder) }
        var currentOutline = parseStructuredChapterOutlineFromMaterial(existingOutline, chapterOrder, currentTitle, 2500)
        // A blank summary gets a generic one, used in the prompt and kept when the model's summary
        // is blank.
        if (currentOutline.summary.isBlank()) {
            currentOutline = currentOutline.copy(summary = "围绕《" + novel.title + "》主线推进第 " + chapterOrder + " 章剧情，并延续前后章节的冲突升级。")
        }
        val needDetail = shouldGenerateDetail(mode, currentOutline)
        val needHook = shouldGenerateHook(mode, currentOutline)
        if (!needDetail && !needHook) {
            return false
        }
        val allOutlines = outlines.filter { it.novelId == novelId && it.type == "chapter_outline" }.mapIndexed { index, outline -> parseStructuredChapterOutlineFromMaterial(outline, extractChapterOrder(outline.title).takeIf { it > 0 } ?: (index + 1), outline.title, currentOutline.targetWords) }.sortedBy { it.chapterNo }
        ensureFourDimArchiveForWriting(novelId, chapterOrder)
        val memory = buildNovelMemory(novelId, chapterOrder)
        val recentContext = buildRecentChapterContext(novelId, chapterOrder)
        val modeRuleText = when (mode) {
            com.fendatra.novel.BatchOutlinePolishMode.FILL_DETAIL_ONLY -> "只补空白细纲，已有细纲不要覆盖。"
            com.fendatra.novel.BatchOutlinePolishMode.FILL_HOOK_ONLY -> "只补空白钩子，已有钩子不要覆盖。"
            com.fendatra.novel.BatchOutlinePolishMode.FILL_MISSING_BOTH -> "只补空白字段，已有细纲或钩子不要覆盖。"
            com.fendatra.novel.BatchOutlinePolishMode.REGENERATE_DETAIL_ONLY -> "重新生成细纲，但保留已有钩子。"
            com.fendatra.novel.BatchOutlinePolishMode.REGENERATE_HOOK_ONLY -> "重新生成钩子，但保留已有细纲。"
            com.fendatra.novel.BatchOutlinePolishMode.REGENERATE_BOTH -> "重新生成细纲和钩子。"
        }
        val systemPrompt = "你是中文网文章节策划编辑。请按要求完善当前章节的细纲和尾钩，不要输出解释。"
        val prompt = ("\n                请基于当前作品资料，完善当前章节的细纲与章节尾钩。\n\n                模式要求：" + modeRuleText + "\n                作品：" + novel.title + "\n                题材：" + novel.genre + "\n                当前章节：第 " + chapterOrder + " 章\n                当前标题：" + normalizeChapterTitle(currentOutline.title, chapterOrder) + "\n\n                【长期记忆】\n                " + memory + "\n\n                【分章摘要索引】\n                " + buildOutlineIndex(allOutlines).ifBlank { "暂无章节索引，请围绕作品主线补全当前章节。" } + "\n\n                【当前章节摘要】\n                " + currentOutline.summary + "\n\n                【当前章节核心冲突】\n                " + currentOutline.keyConflict.ifBlank { "请基于摘要提炼核心冲突" } + "\n\n                【当前章节涉及角色】\n                " + currentOutline.charactersInvolved.ifBlank { "请结合当前主线补全" } + "\n\n                【最近章节记忆】\n                " + recentContext + "\n\n                请只输出当前这一章，严格使用下面格式：\n                " + normalizeChapterTitle(currentOutline.title, chapterOrder) + "\n                - 本章摘要：" + currentOutline.summary + "\n                - 核心冲突：优化后的核心冲突\n                - 涉及角色：优化后的涉及角色\n                - 目标字数：" + currentOutline.targetWords + "\n                - 细纲：\n                1. 第一条推进分点\n                2. 第二条推进分点\n                3. 第三条推进分点\n                4. 第四条推进分点\n                - 章节尾钩：一句话有效尾钩\n            ").trimIndent()
        val parsedOutline = parseStructuredChapterDetailFromText(requestAIText(systemPrompt, prompt), currentOutline)
        validateGeneratedOutline(parsedOutline, needDetail, needHook)
        // Fields the mode does not target keep their stored values. The parsed summary, conflict
        // and characters replace stored ones only when non-blank, and the parsed target words fall
        // back to the current value.
        upsertChapterOutlineMaterial(novel, currentOutline.copy(title = parsedOutline.title, summary = parsedOutline.summary.ifBlank { currentOutline.summary }, detailOutline = if (needDetail) parsedOutline.detailOutline else currentOutline.detailOutline, endingHook = if (needHook) parsedOutline.endingHook else currentOutline.endingHook, keyConflict = parsedOutline.keyConflict.ifBlank { currentOutline.keyConflict }, charactersInvolved = parsedOutline.charactersInvolved.ifBlank { currentOutline.charactersInvolved }, targetWords = parsedOutline.targetWords), existingOutline)
        return true
    }



    /**
     * Starts a polish run over a chapter range, replacing any running one. onComplete receives an
     * error text for a missing novel, or null when no API key is set.
     */
    fun startBatchOutlinePolishInViewModelScope(
        novelId: String, startChapter: Int, endChapter: Int, mode: BatchOutlinePolishMode, onComplete: (String?) -> Unit,
    ) {
        val novel = novels.firstOrNull { it.id == novelId } ?: return onComplete("未找到当前作品。")
        if (!ensureApiKeyConfigured()) return onComplete(null)
        // Example: highest chapter 10 with a requested 0..20 becomes 1..10, and an end below the
        // start is raised to the start. Without chapters, the planned count bounds the range.
        val maxChapter = novel.volumes.flatMap { it.chapters }.maxOfOrNull { it.order }
            ?: novel.plannedChapters.coerceAtLeast(1)
        val safeStart = startChapter.coerceIn(1, maxChapter)
        val safeEnd = endChapter.coerceIn(safeStart, maxChapter)
        batchOutlinePolishRunning = true
        batchOutlinePolishStatus = "准备开始批量写细纲..."
        batchOutlinePolishJob?.cancel()
        batchOutlinePolishJob = viewModelScope.launch(Dispatchers.Default) {
            runBatchOutlinePolish(safeStart, safeEnd, novelId, mode, onComplete)
        }
    }

    fun stopBatchOutlinePolish() {
        batchOutlinePolishJob?.cancel()
    }

    /**
     * Entries are joined with newlines, and after each append only the last MEMORY_LOG_MAX_CHARS
     * characters remain.
     */
    internal fun appendBatchChapterMemoryLog(text: String) {
        batchChapterWriteMemoryLog = (if (batchChapterWriteMemoryLog.isBlank()) text else batchChapterWriteMemoryLog + "\n" + text).takeLast(MEMORY_LOG_MAX_CHARS)
    }

    /**
     * Writes one chapter from whatever outline is already stored, without completing detail or
     * hook; missing parts become generic prompt text. Throws when the novel is missing or the
     * chapter cannot be created.
     */
    internal suspend fun writeChapterContentFromPreparedOutline(novelId: String, chapterOrder: Int): String {
        val novel = novels.firstOrNull { it.id == novelId } ?: error("未找到当前作品。")
        val outline = parseChapterOutlineByOrder(novelId, chapterOrder)
        val chapter = findOrCreateChapterDraft(novelId, chapterOrder, outline.title) ?: error("无法创建第 $chapterOrder 章草稿。")
        // Creating the draft may have replaced the novel instance, so prefer the latest one.
        val currentNovel = novels.firstOrNull { it.id == novelId } ?: novel
        // Progress lines go to the batch memory log before archiving and before the request, so
        // the log shows which step is running.
        appendBatchChapterMemoryLog("→ 正在补建并加载第 $chapterOrder 章记忆档案（${aiConfig.memoryMode}）...")
        ensureFourDimArchiveForWriting(novelId, chapterOrder)
        val memory = buildNovelMemory(novelId, chapterOrder)
        val loadLog = buildMemoryLoadLog(novelId, chapter)
        appendBatchChapterMemoryLog(loadLog + "\n- 长期记忆实际注入：${memory.count { !it.isWhitespace() }}字")
        // Usage is recorded before the request, so a failed request still counts.
        recordAIUsage()
        val fullText = StringBuilder()
        var lastFlush = 0L
        batchChapterWriteStreamText = ""
        val result = aiClient.completeStreamingDetailed(
            config = aiConfig,
            systemPrompt = "你是专业中文网文连载写手。请根据长期记忆、总纲、章节大纲和已写章节，直接输出可以发布的小说正文，不要解释。",
            userPrompt = """
                作品：${currentNovel.title}
                题材：${currentNovel.genre}
                章节序号：第 $chapterOrder 章
                章节标题：${outline.title}

                ${buildMemoryModePromptSection(novelId)}

                【长期记忆】
                $memory

                【本章摘要】
                ${outline.summary.ifBlank { "请围绕当前主线推进本章核心事件。" }}

                【本章细纲】
                ${outline.detailOutline.ifBlank { "暂无细纲，请依据本章摘要和上下文自行展开剧情。" }}

                【章节尾钩目标】
                ${outline.endingHook.ifBlank { "暂无指定尾钩，请在结尾自然留一个推动下一章的悬念。" }}

                写作要求：
                1. 直接输出正文，字数控制在 1200-1800 字；
                2. 延续人物关系与世界规则，不能跳设定；
                3. 开头迅速进入冲突，中段推进目标，结尾必须留下尾钩；
                4. 有细纲时充分利用细纲，没有细纲时围绕本章摘要展开，不要把大纲原样复述成提纲。
            """.trimIndent(),
            onChunk = { chunk ->
                fullText.append(chunk)
                val now = System.currentTimeMillis()
                if (now - lastFlush >= 220L) {
                    // The visible stream text is refreshed at most every 220 ms and shows only the
                    // last 12000 characters.
                    batchChapterWriteStreamText = fullText.toString().takeLast(12000)
                    lastFlush = now
                }
            },
        )
        val content = result.requireContent()
        // The first part of splitActualSummary's result becomes the body and is archived; a
        // non-blank second part is stored as the chapter's actual summary.
        val (finalContent, actualSummary) = splitActualSummary(content)
        updateChapterContent(novelId, chapter.id, outline.title,
            finalContent, actualSummary.ifBlank { null }
        )
        archiveFourDimChapter(novelId, chapterOrder, outline.title, finalContent)
        return outline.title
    }

    /**
     * The range may run past existing chapters up to the planned count. A missing novel reports
     * through onComplete, while a missing API key returns after showing the failure message
     * without calling onComplete.
     */
    fun startBatchChapterWriteInViewModelScope(novelId: String, startChapter: Int, endChapter: Int, onComplete: (String?) -> Unit) {
        val novel = novels.firstOrNull { it.id == novelId } ?: return onComplete("未找到当前作品。")
        if (!ensureApiKeyConfigured()) return
        val total = novel.volumes.flatMap { it.chapters }.maxOfOrNull { it.order } ?: 0
        val maxChapter = maxOf(total, novel.plannedChapters.coerceAtLeast(1))
        val safeStart = startChapter.coerceIn(1, maxChapter)
        val safeEnd = endChapter.coerceIn(safeStart, maxChapter)
        batchChapterWriteRunning = true
        batchChapterWriteStatus = "准备开始批量写章节..."
        batchChapterWriteStreamText = ""
        batchChapterWriteMemoryLog = ""
        batchChapterWriteJob?.cancel()
        batchChapterWriteJob = viewModelScope.launch(Dispatchers.Default) {
            runBatchChapterWrite(safeStart, safeEnd, novelId, onComplete)
        }
    }

    fun stopBatchChapterWrite() {
        batchChapterWriteJob?.cancel()
    }

    /**
     * Continues after the highest existing chapter with 1 to 50 new chapters, stopping at
     * MAX_PLANNED_CHAPTERS, with words clamped to 300..10000. Example: highest chapter 10 and a
     * request for 80 give chapters 11..60. A missing key returns without calling onComplete.
     */
    fun startExpandContinueInViewModelScope(
        novelId: String, chapterCount: Int, targetWords: Int, requirement: String, onComplete: (String?) -> Unit,
    ) {
        val novel = novels.firstOrNull { it.id == novelId } ?: return onComplete("未找到当前作品。")
        if (!ensureApiKeyConfigured()) return
        val maxOrder = novel.volumes.flatMap { it.chapters }.maxOfOrNull { it.order } ?: 0
        val startOrder = maxOrder + 1
        if (startOrder > MAX_PLANNED_CHAPTERS) return onComplete("单部作品最多支持 999 章，已达到上限。")
        
        // 确保结束章节号不会超过 999
        val actualChapterCount = chapterCount.coerceIn(1, 50)
        val requestedEndOrder = startOrder + actualChapterCount - 1
        val endOrder = minOf(requestedEndOrder, MAX_PLANNED_CHAPTERS)
        
        val safeTarget = targetWords.coerceIn(300, 10000)
        expandContinueRunning = true
        expandContinueStatus = "准备开始续写..."
        expandContinueJob?.cancel()
        expandContinueJob = viewModelScope.launch(Dispatchers.Default) {
            try { runExpandContinue(novelId, startOrder, endOrder, safeTarget, requirement, onComplete) }
            catch (e: Throwable) {
                // Cancellation reports through onComplete; other failures only update the status
                // text. The running flag is cleared in both cases.
                expandContinueStatus = if (e is kotlinx.coroutines.CancellationException) "续写已中断。" else "续写失败：${e.message.orEmpty()}"
                if (e is kotlinx.coroutines.CancellationException) onComplete("续写已停止。${e.message.orEmpty()}")
            } finally { expandContinueRunning = false }
        }
    }

    fun stopExpandContinue() { expandContinueJob?.cancel() }

    // Review tools

    fun startAIDeartifactInViewModelScope(
        novelId: String,
        mode: AIDeartifactMode,
        extraRequirement: String,
        startChapter: Int,
        endChapter: Int,
        onComplete: (String) -> Unit
    ) {
        // Start and end may arrive in either order and are clamped to existing chapters. A single
        // chapter is kept as a review to confirm, while a range is written back directly.
        val novel = novels.firstOrNull { it.id == novelId }
        if (novel == null) {
            onComplete("未找到当前作品。")
            return
        }
        if (!ensureApiKeyConfigured()) return
        val maxChapter = novel.volumes.flatMap { it.chapters }.maxOfOrNull { it.order } ?: 0
        if (maxChapter <= 0) {
            onComplete("当前作品还没有章节，请先创建章节并写入正文。")
            return
        }
        // Example: start 8, end 3 and highest chapter 5 give the range 3..5.
        val safeStart = minOf(startChapter, endChapter).coerceIn(1, maxChapter)
        val safeEnd = maxOf(startChapter, endChapter).coerceIn(1, maxChapter)
        val isBatch = safeStart != safeEnd
        aiDeartifactReview = null
        aiDeartifactResult = ""
        aiDeartifactRunning = true
        aiDeartifactStatus = "准备开始 AI 去痕..."
        aiDeartifactJob?.cancel()
        aiDeartifactJob = viewModelScope.launch(Dispatchers.Default) {
            try {
                val message = try {
                    if (isBatch) {
                        // A range of chapters is rewritten and applied directly
                        var done = 0
                        for (order in safeStart..safeEnd) {
                            aiDeartifactStatus = "正在处理第 $order 章..."
                            // Chapters without text are skipped and not counted.
                            val review = deartifactChapter(novelId, order, mode, extraRequirement) ?: continue
                            updateChapterContent(review.novelId, review.chapterId, review.chapterTitle, review.revisedText)
                            done++
                        }
                        "已完成 $done 章的 AI 去痕。"
                    } else {
                        // A single chapter is kept as a review for the user to confirm
                        aiDeartifactStatus = "正在处理第 $safeStart 章..."
                        val review = deartifactChapter(novelId, safeStart, mode, extraRequirement)
                        if (review == null) {
                            "第 $safeStart 章没有可处理的正文。"
                        } else {
                            aiDeartifactReview = review
                            "第 $safeStart 章去痕完成，请确认是否应用。"
                        }
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the job ends; any other exception becomes the
                    // result message.
                    throw e
                } catch (e: Exception) {
                    e.message ?: "AI 去痕失败。"
                }
                aiDeartifactResult = message
                aiDeartifactStatus = message
                // onComplete runs on the main thread, while the status fields above are written
                // from the Default dispatcher.
                withContext(Dispatchers.Main) { onComplete(message) }
            } finally {
                // A replaced job must not clear the running flag of its successor
                if (aiDeartifactJob === coroutineContext[Job]) {
                    aiDeartifactRunning = false
                }
            }
        }
    }

    fun stopAIDeartifact() {
        aiDeartifactJob?.cancel()
    }

    fun applyAIDeartifactReview() {
        val review = aiDeartifactReview ?: return
        updateChapterContent(review.novelId, review.chapterId, review.chapterTitle, review.revisedText)
        aiDeartifactReview = null
    }

    fun dismissAIDeartifactReview() {
        aiDeartifactReview = null
    }

    /**
     * Returns null for a missing novel or chapter, or an empty body. Throws when the model returns
     * no JSON or no revised chapter; usage is recorded before the request.
     */
    internal suspend fun deartifactChapter(
        novelId: String,
        chapterOrder: Int,
        mode: AIDeartifactMode,
        extraRequirement: String
    ): AIDeartifactReview? {
        val novel = novels.firstOrNull { it.id == novelId } ?: return null
        val chapter = novel.volumes.flatMap { it.chapters }.firstOrNull { it.order == chapterOrder } ?: return null
        val content = chapter.content.trim()
        if (content.isBlank()) return null
        val outline = parseChapterOutlineByOrder(novelId, chapterOrder)
        val chapterTitle = chapter.title.ifBlank { outline.title }
        val summary = outline.summary.ifBlank { "第 $chapterOrder 章：$chapterTitle" }
        recordAIUsage()
        val prompt = """
            你是专业中文网文编辑，请对当前整章小说正文进行“AI 去痕”改写。

            请严格返回 JSON：
            {
              "assistant_reply": "用 1-3 句话说明本次主要清理了哪些 AI 痕迹、保留了哪些内容",
              "revised_chapter": "去痕后的整章完整正文"
            }

            作品信息：
            - 小说标题：${novel.title}
            - 题材：${novel.genre}
            - 当前章节：第 $chapterOrder 章 ${chapterTitle}
            - 章节摘要：$summary
            - 故事前提：${novel.summary.ifBlank { novel.worldview }}

            本次去痕模式：${mode.label}
            模式描述词：
            ${mode.prompt}

            模式补充约束：
            ${mode.rule}

            额外要求：
            ${extraRequirement.trim().ifBlank { "无额外要求，请直接按所选模式完成整章去痕。" }}

            当前整章正文：
            $content

            硬性要求：
            1. 必须输出修改后的整章完整正文，不是片段。
            2. 保留原有剧情顺序、核心事件结果、人设、世界观、地点关系和因果链，不得篡改。
            3. 重点清理 AI 常见机械感：套路化描写、工整排比、生硬旁白、模板化情绪与景物、千篇一律对白。
            4. 改后文风要像真人中文网文作者写出来的，语感自然，有呼吸感，不僵硬。
            5. 可以优化段落衔接、对话口吻、动作细节、心理描写与叙事节奏，但不能凭空增加关键剧情和设定。
            6. assistant_reply 用简洁中文总结本次处理重点。
            7. 不要输出 JSON 以外的任何解释。
        """.trimIndent()
        val result = requestAIJson(
            systemPrompt = "你是专业中文网文编辑，只输出严格 JSON，不要输出 JSON 以外的任何解释。",
            userPrompt = prompt
        )
        // These exceptions reach the caller, which turns them into the result message.
        val json = result.json ?: throw IllegalStateException(result.errorMessage ?: "模型未返回去痕结果。")
        val revised = json.optString("revised_chapter").trim()
        if (revised.isBlank()) throw IllegalStateException("模型没有返回改写后的章节正文。")
        val assistantReply = json.optString("assistant_reply").trim()
        return AIDeartifactReview(
            novelId,
            chapter.id,
            chapterOrder,
            chapterTitle,
            summary,
            revised,
            assistantReply.ifBlank { "我已经按“${mode.label}”生成了一版去痕后的章节正文。" },
            mode.label
        )
    }


    /**
     * Clears the selected kinds of content for chapters in the range and returns a result message.
     * Start and end may be swapped, and chapters are selected by their order field among those
     * that exist.
     */
    fun clearChapterContent(
        novelId: String,
        startChapter: Int,
        endChapter: Int,
        clearContent: Boolean,
        clearSummary: Boolean,
        clearDetail: Boolean,
        clearHook: Boolean
    ): String {
        var currentNovel = novels.firstOrNull { it.id == novelId } ?: return "未找到当前作品。"
        val from = minOf(startChapter, endChapter).coerceAtLeast(1)
        val to = maxOf(startChapter, endChapter)
        val targetOrders = currentNovel.volumes
            .flatMap { volume -> volume.chapters }
            .map { chapter -> chapter.order }
            .filter { order -> order in from..to }
            .toSortedSet()

        // This is checked before the option check, so an empty range is reported first.
        if (targetOrders.isEmpty()) {
            return "所选章节范围内没有章节。"
        }

        val labels = buildList {
            if (clearContent) add("正文章节内容")
            if (clearSummary) add("大纲摘要")
            if (clearDetail) add("细纲内容")
            if (clearHook) add("钩子内容")
        }
        if (labels.isEmpty()) {
            return "请至少选择一种要清理的内容。"
        }

        if (clearContent) {
            // Only chapters in range that have text are changed, and the novel's total is
            // recomputed from the cleared volumes.
            val clearedVolumes = currentNovel.volumes.map { volume ->
                volume.copy(
                    chapters = volume.chapters.map { chapter ->
                        if (chapter.order !in targetOrders || chapter.content.isBlank()) {
                            chapter
                        } else {
                            chapter.copy(
                                content = "",
                                wordCount = 0,
                                updatedAt = "刚刚"
                            )
                        }
                    }
                )
            }
            val updatedNovel = currentNovel.copy(
                totalWords = clearedVolumes.flatMap { volume -> volume.chapters }.sumOf { chapter -> chapter.wordCount },
                updatedAt = "刚刚",
                volumes = clearedVolumes
            )
            currentNovel = updatedNovel
            novels = novels.map { novel -> if (novel.id == novelId) updatedNovel else novel }
            profile = profile.copy(totalWords = totalNovelWords())
        }

        if (clearSummary || clearDetail || clearHook) {
            // Outlines are matched by the number in their title; a title without a number gives 0,
            // which never falls in a range that starts at 1 or later.
            outlines = outlines.map { material ->
                if (
                    material.novelId != novelId ||
                    material.type != "chapter_outline" ||
                    extractChapterOrder(material.title) !in targetOrders
                ) {
                    return@map material
                }
                var newContent = material.content
                if (clearSummary) newContent = newContent.removeOutlineFieldLine("本章摘要")
                if (clearDetail) newContent = newContent.removeOutlineDetailBlock()
                if (clearHook) newContent = newContent.removeOutlineFieldLine("章节尾钩")
                material.copy(content = newContent, updatedAt = "刚刚")
            }
            // The hook summary is rebuilt from the updated outlines, so cleared hooks also
            // disappear from it.
            syncNovelHooksOutline(currentNovel)
        }

        persistAsync()
        // Example: chapters 3 to 5 with content and hooks selected give a message naming 第 3-5 章
        // and both labels.
        val range = if (from == to) "第 $from" else "第 $from-$to"
        return "已清理" + range + " 章的" + labels.joinToString("、") + "。"
    }

    /**
     * Removes only lines of the form "- label：" with a full-width colon; indentation before the
     * dash is allowed.
     */
    private fun String.removeOutlineFieldLine(label: String): String {
        val prefix = "- $label："
        return lines()
            .filter { line -> !line.trimStart().startsWith(prefix) }
            .joinToString("\n")
            .trim()
    }

    // Drops the detail field line and every following line up to the next "- " field.
    private fun String.removeOutlineDetailBlock(): String {
        val result = mutableListOf<String>()
        var skippingDetail = false
        lines().forEach { line ->
            val trimmed = line.trimStart()
            when {
                // The detail check comes first because the detail header also starts with "- " and
                // must start skipping rather than end it. Example: "T\n- 细纲：\n1. A\n- 章节尾钩：X"
                // becomes "T\n- 章节尾钩：X".
                trimmed.startsWith("- 细纲：") -> skippingDetail = true
                skippingDetail && trimmed.startsWith("- ") -> skippingDetail = false
            }
            if (!skippingDetail) {
                result += line
            }
        }
        return result.joinToString("\n").trim()
    }

    /**
     * Generates and stores the outline for a new chapter number, including detail and hook. Throws
     * when the novel is missing or either field is still missing after generation.
     */
    internal suspend fun generateContinuationOutline(
        novelId: String,
        chapterOrder: Int,
        targetWords: Int,
        requirement: String
    ): StructuredChapterOutline {
        val currentNovel = novels.firstOrNull { it.id == novelId }
            ?: throw IllegalStateException("未找到当前作品。")
        // The recent-text window and the memory both cover chapters before chapterOrder.
        val recentChapterContext = buildRecentChapterContext(novelId, chapterOrder)
        ensureFourDimArchiveForWriting(novelId, chapterOrder)
        val memory = buildNovelMemory(novelId, upToChapterOrder = chapterOrder)
        val allChapters = outlines
            .filter { material -> material.novelId == novelId && material.type == "chapter_outline" }
            .mapIndexed { index, material ->
                val order = extractChapterOrder(material.title).takeIf { value -> value > 0 } ?: index + 1
                parseStructuredChapterOutlineFromMaterial(
                    outline = material,
                    chapterNo = order,
                    fallbackTitle = material.title,
                    defaultTargetWords = targetWords
                )
            }
            .sortedBy { chapter -> chapter.chapterNo }
        val baseChapter = StructuredChapterOutline(
            chapterNo = chapterOrder,
            title = "第 $chapterOrder 章 待拟标题",
            summary = "延续前文冲突，按续写要求推进第 $chapterOrder 章剧情。",
            keyConflict = "",
            charactersInvolved = "",
            detailOutline = "",
            endingHook = "",
            targetWords = targetWords
        )
        recordAIUsage()
        val outlineLines = requestAIText(
            systemPrompt = "你是中文网文章节策划编辑。请为连载小说续写下一章策划稿，只输出章节策划信息块，不要解释。",
            userPrompt = """
                请为作品《${currentNovel.title}》续写第 $chapterOrder 章的策划稿，暂时不要写正文。
                题材：${currentNovel.genre}
                用户续写要求（同时约束章节大纲、细纲与章尾钩子）：${requirement.ifBlank { "自然承接前文，推进主线" }}
                目标字数：$targetWords

                ${buildMemoryModePromptSection(novelId)}

                【长期记忆】
                $memory

                【分章摘要索引】
                ${buildOutlineIndex(allChapters).ifBlank { "暂无章节索引，请围绕作品主线续写。" }}

                【最近章节记忆】
                $recentChapterContext

                请严格使用下面格式：
                第 $chapterOrder 章 章节标题
                - 本章摘要：一句话概括本章
                - 核心冲突：本章核心矛盾
                - 涉及角色：出场角色
                - 目标字数：$targetWords
                - 细纲：
                1. 第一条推进分点
                2. 第二条推进分点
                3. 第三条推进分点
                4. 第四条推进分点
                - 章节尾钩：一句话有效尾钩

                要求：
                1. 必须紧接上一章结尾，不能重复已写剧情；
                2. 标题、摘要、核心冲突、细纲和尾钩都要落实用户续写要求，并延续人物关系与世界规则；
                3. 尾钩要能直接承接下一章。
            """.trimIndent()
        )
        // Parsing starts from a placeholder outline, so fields the model leaves out keep
        // placeholder text. Missing detail and hook stay blank and fail validation.
        val baseOutline = parseStructuredChapterDetailFromText(outlineLines, baseChapter)
        val generated = baseOutline.copy(
            chapterNo = chapterOrder,
            targetWords = targetWords
        )
        validateGeneratedOutline(generated, requireDetail = true, requireHook = true)
        val currentMaterial = outlines.firstOrNull { material ->
            material.novelId == novelId &&
                material.type == "chapter_outline" &&
                matchesChapterOrder(material.title, chapterOrder)
        }
        upsertChapterOutlineMaterial(
            novel = currentNovel,
            chapter = generated,
            existingOutline = currentMaterial
        )
        // The novel is looked up again so the hook sync works on the latest instance.
        novels.firstOrNull { it.id == novelId }?.let(::syncNovelHooksOutline)
        return generated
    }

    /**
     * Streams one planning stage into the draft. The prefix appears first, then the growing text
     * is pushed about every 140 new characters without saving. The final text is only returned,
     * and the caller stores it.
     */
    private suspend fun streamStoryPlanStage(
        baseDraft: StoryPlanDraft,
        prefixText: String,
        statusText: String,
        systemPrompt: String,
        userPrompt: String
    ): TextRequestResult {
        val builder = StringBuilder(prefixText)
        setStoryPlanDraft(
            draft = baseDraft.copy(
                streamText = builder.toString(),
                statusText = statusText
            ),
            persist = false
        )
        var lastEmitLength = builder.length
        return requestAIStreamingText(
            systemPrompt = systemPrompt,
            userPrompt = userPrompt
        ) { chunk ->
            builder.append(chunk)
            if (builder.length - lastEmitLength >= 140) {
                lastEmitLength = builder.length
                setStoryPlanDraft(
                    draft = baseDraft.copy(
                        streamText = builder.toString(),
                        statusText = statusText
                    ),
                    persist = false
                )
            }
        }
    }


    /**
     * JSON variant of the story bible parser. Empty fields fall back to the requested values and
     * then to fixed default texts, and the memory uses the combined worldview, which includes the
     * settings list.
     */
    private fun parseStoryBibleDraft(
        payload: JSONObject,
        title: String,
        genre: String,
        requestedSummary: String,
        requestedWorldview: String,
        requestedCharacterProfile: String
    ): StoryBibleDraft {
        val settingsText = formatSettingsFromJson(payload.optJSONArray("settings"))
        val summary = payload.optString("story_summary").trim().ifBlank {
            requestedSummary.ifBlank {
                "\u300a" + title.trim() +
                    "\u300b\u8bb2\u8ff0\u4e3b\u89d2\u5728 " + genre +
                    " \u4e16\u754c\u91cc\u88ab\u5377\u5165\u5c42\u5c42\u5347\u7ea7\u7684\u5371\u673a\uff0c\u4ece\u88ab\u52a8\u6c42\u751f\u8d70\u5411\u4e3b\u52a8\u7834\u5c40\uff0c\u5e76\u5728\u6301\u7eed\u53cd\u8f6c\u4e2d\u903c\u8fd1\u771f\u6b63\u7684\u5e55\u540e\u771f\u76f8\u3002"
            }
        }
        val characterProfile = formatCharacterProfileFromJson(payload.optJSONArray("characters")).ifBlank {
            requestedCharacterProfile.ifBlank {
                "1. \u4e3b\u89d2\uff1a\u6797\u781a\n\u8eab\u4efd/\u80cc\u666f\uff1a\u8868\u9762\u666e\u901a\u4eba\uff0c\u5b9e\u5219\u4e0e\u6838\u5fc3\u5f02\u53d8\u6709\u76f4\u63a5\u5173\u8054\u3002\n" +
                    "\u6027\u683c\uff1a\u51b7\u9759\u514b\u5236\u3001\u6267\u884c\u529b\u6781\u5f3a\uff0c\u8d8a\u5230\u7edd\u5883\u8d8a\u6e05\u9192\u3002\n" +
                    "\u76ee\u6807\uff1a\u67e5\u6e05\u771f\u76f8\u5e76\u53cd\u5411\u7834\u5c40\u3002\n\n" +
                    "2. \u6838\u5fc3\u914d\u89d2\uff1a\u6c88\u662d\n\u8eab\u4efd/\u80cc\u666f\uff1a\u638c\u63e1\u5173\u952e\u60c5\u62a5\u7684\u8c03\u67e5\u8005\u3002\n" +
                    "\u6027\u683c\uff1a\u7406\u6027\u5f3a\u786c\uff0c\u91cd\u627f\u8bfa\u3002\n" +
                    "\u76ee\u6807\uff1a\u4e0e\u4e3b\u89d2\u7ed3\u6210\u5371\u9669\u540c\u76df\uff0c\u903c\u51fa\u5e55\u540e\u9ed1\u624b\u3002\n\n" +
                    "3. \u6838\u5fc3\u53cd\u6d3e\uff1a\u88f4\u70ec\n\u8eab\u4efd/\u80cc\u666f\uff1a\u6697\u4e2d\u5e03\u5c40\u5168\u5c40\u7684\u64cd\u76d8\u8005\u3002\n" +
                    "\u6027\u683c\uff1a\u8010\u5fc3\u3001\u72e0\u5389\u3001\u64c5\u957f\u64cd\u63a7\u4eba\u5fc3\u3002\n" +
                    "\u76ee\u6807\uff1a\u501f\u4e3b\u89d2\u5b8c\u6210\u66f4\u5927\u7684\u8ba1\u5212\u3002"
            }
        }
        val worldBuilding = payload.optString("world_building").trim().ifBlank { requestedWorldview }
        val worldview = buildWorldviewText(
            worldBuilding = worldBuilding,
            settingsText = settingsText
        ).ifBlank {
            genre +
                " \u4e16\u754c\u8868\u9762\u79e9\u5e8f\u7a33\u5b9a\uff0c\u6697\u5730\u91cc\u8fd0\u884c\u7740\u4e00\u5957\u53ea\u5bf9\u5c11\u6570\u4eba\u5f00\u653e\u7684\u9690\u79d8\u89c4\u5219\u3002"
        }
        val storyMainline = payload.optString("story_mainline").trim()
        val endingPlan = payload.optString("ending_plan").trim()
        val characterArcs = payload.optString("character_arcs").trim()
        val coreForeshadowing = payload.optString("core_foreshadowing").trim()
        val extraNotes = payload.optString("extra_notes").trim()
        return StoryBibleDraft(
            summary = summary,
            storyMainline = storyMainline,
            endingPlan = endingPlan,
            characterArcs = characterArcs,
            worldBuilding = worldBuilding,
            coreForeshadowing = coreForeshadowing,
            extraNotes = extraNotes,
            characterProfile = characterProfile,
            worldview = worldview,
            memory = buildMemoryFromBible(
                summary = summary,
                storyMainline = storyMainline,
                characterArcs = characterArcs,
                worldBuilding = worldview,
                coreForeshadowing = coreForeshadowing,
                extraNotes = extraNotes
            )
        )
    }

    /**
     * Text variant: top-level sections are read by heading, and the master outline is split into
     * its sub-sections. Empty sections fall back to the requested input and then to fixed
     * defaults.
     */
    private fun parseStoryBibleDraftFromText(
        text: String,
        title: String,
        genre: String,
        requestedSummary: String,
        requestedWorldview: String,
        requestedCharacterProfile: String
    ): StoryBibleDraft {
        val summary = sectionContent(text, "故事简介").ifBlank {
            requestedSummary.ifBlank {
                "\u300a" + title.trim() +
                    "\u300b\u8bb2\u8ff0\u4e3b\u89d2\u5728 " + genre +
                    " \u4e16\u754c\u91cc\u88ab\u5377\u5165\u5c42\u5c42\u5347\u7ea7\u7684\u5371\u673a\uff0c\u4ece\u88ab\u52a8\u6c42\u751f\u8d70\u5411\u4e3b\u52a8\u7834\u5c40\uff0c\u5e76\u5728\u6301\u7eed\u53cd\u8f6c\u4e2d\u903c\u8fd1\u771f\u6b63\u7684\u5e55\u540e\u771f\u76f8\u3002"
            }
        }
        val characterProfile = sectionContent(text, "角色设定").ifBlank {
            requestedCharacterProfile.ifBlank {
                "1. \u4e3b\u89d2\uff1a\u6797\u781a\n\u8eab\u4efd/\u80cc\u666f\uff1a\u8868\u9762\u666e\u901a\u4eba\uff0c\u5b9e\u5219\u4e0e\u6838\u5fc3\u5f02\u53d8\u6709\u76f4\u63a5\u5173\u8054\u3002\n" +
                    "\u6027\u683c\uff1a\u51b7\u9759\u514b\u5236\u3001\u6267\u884c\u529b\u6781\u5f3a\uff0c\u8d8a\u5230\u7edd\u5883\u8d8a\u6e05\u9192\u3002\n" +
                    "\u76ee\u6807\uff1a\u67e5\u6e05\u771f\u76f8\u5e76\u53cd\u5411\u7834\u5c40\u3002"
            }
        }
        val worldview = sectionContent(text, "世界观").ifBlank {
            requestedWorldview.ifBlank {
                genre +
                    " \u4e16\u754c\u8868\u9762\u79e9\u5e8f\u7a33\u5b9a\uff0c\u6697\u5730\u91cc\u8fd0\u884c\u7740\u4e00\u5957\u53ea\u5bf9\u5c11\u6570\u4eba\u5f00\u653e\u7684\u9690\u79d8\u89c4\u5219\u3002"
            }
        }
        // Sub-sections are looked up only inside the master outline text, so headings elsewhere in
        // the reply do not interfere.
        val outline = sectionContent(text, "总纲")
        val storyMainline = sectionContentWithTitles(
            outline,
            title = "主线推进",
            allTitles = listOf("主线推进", "终局方向", "人物弧线", "世界搭建", "核心伏笔", "补充备注")
        )
        val endingPlan = sectionContentWithTitles(
            outline,
            title = "终局方向",
            allTitles = listOf("主线推进", "终局方向", "人物弧线", "世界搭建", "核心伏笔", "补充备注")
        )
        val characterArcs = sectionContentWithTitles(
            outline,
            title = "人物弧线",
            allTitles = listOf("主线推进", "终局方向", "人物弧线", "世界搭建", "核心伏笔", "补充备注")
        )
        val worldBuilding = sectionContentWithTitles(
            outline,
            title = "世界搭建",
            allTitles = listOf("主线推进", "终局方向", "人物弧线", "世界搭建", "核心伏笔", "补充备注")
        ).ifBlank { worldview }
        val coreForeshadowing = sectionContentWithTitles(
            outline,
            title = "核心伏笔",
            allTitles = listOf("主线推进", "终局方向", "人物弧线", "世界搭建", "核心伏笔", "补充备注")
        )
        // The style sub-section is preferred, with the notes sub-section as the fallback.
        val extraNotes = sectionContentWithTitles(
            outline,
            title = "文风设定",
            allTitles = listOf("主线推进", "终局方向", "人物弧线", "世界搭建", "核心伏笔", "文风设定", "补充备注")
        ).ifBlank {
            sectionContentWithTitles(
                outline,
                title = "补充备注",
                allTitles = listOf("主线推进", "终局方向", "人物弧线", "世界搭建", "核心伏笔", "文风设定", "补充备注")
            )
        }
        // A missing long-term memory section is rebuilt from the parsed parts.
        val memory = sectionContent(text, "长期记忆").ifBlank {
            buildMemoryFromBible(
                summary = summary,
                storyMainline = storyMainline,
                characterArcs = characterArcs,
                worldBuilding = worldBuilding,
                coreForeshadowing = coreForeshadowing,
                extraNotes = extraNotes
            )
        }
        return StoryBibleDraft(
            summary = summary,
            storyMainline = storyMainline,
            endingPlan = endingPlan,
            characterArcs = characterArcs,
            worldBuilding = worldBuilding,
            coreForeshadowing = coreForeshadowing,
            extraNotes = extraNotes,
            characterProfile = characterProfile,
            worldview = worldview,
            memory = memory
        )
    }

    private fun parseStructuredChapterOutlines(
        payload: JSONObject,
        chapterCount: Int,
        defaultTargetWords: Int
    ): List<StructuredChapterOutline> {
        val array = payload.optJSONArray("outline_chapters") ?: return emptyList()
        // Sorted by chapter number; the first outline for each chapter number wins.
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            // A missing chapter_no uses the array position, and numbers below 1 become 1. Entries
            // past chapterCount are dropped, and a non-positive target uses the default.
            val chapterNo = item.optInt("chapter_no", index + 1).coerceAtLeast(1)
            if (chapterNo > chapterCount) return@mapNotNull null
            StructuredChapterOutline(
                chapterNo = chapterNo,
                title = normalizeChapterTitle(item.optString("title").trim(), chapterNo),
                summary = item.optString("summary").trim(),
                detailOutline = item.optString("detail_outline").trim(),
                endingHook = item.optString("ending_hook").trim(),
                keyConflict = item.optString("key_conflict").trim(),
                charactersInvolved = item.optString("characters_involved").trim(),
                targetWords = item.optInt("target_words", defaultTargetWords).takeIf { it > 0 } ?: defaultTargetWords
            )
        }.sortedBy { it.chapterNo }.distinctBy { it.chapterNo }.take(chapterCount)
    }

    /**
     * Chapter numbers come from "第N章" in each block's first line, or the block's position when
     * missing. Example: two blocks both titled 第 3 章 keep only the first, and a block numbered
     * above chapterCount is dropped.
     */
    private fun parseStructuredChapterOutlinesFromText(
        text: String,
        chapterCount: Int,
        defaultTargetWords: Int
    ): List<StructuredChapterOutline> {
        val blocks = splitChapterOutlineBlocks(text)
        return blocks.mapIndexedNotNull { index, block ->
            val order = index + 1
            val chapterNo = Regex("""第\s*(\d+)\s*章""").find(extractChapterTitle(block))
                ?.groupValues
                ?.getOrNull(1)
                ?.toIntOrNull()
                ?.coerceAtLeast(1)
                ?: order
            if (chapterNo > chapterCount) return@mapIndexedNotNull null
            StructuredChapterOutline(
                chapterNo = chapterNo,
                title = normalizeChapterTitle(extractChapterTitle(block), chapterNo),
                summary = extractChapterSummary(block),
                detailOutline = extractChapterDetailOutline(block),
                endingHook = extractChapterEndingHook(block),
                keyConflict = extractChapterBlockField(block, "核心冲突"),
                charactersInvolved = extractChapterBlockField(block, "涉及角色"),
                targetWords = extractChapterTargetWords(block, defaultTargetWords)
            )
        }
            .sortedBy { it.chapterNo }
            .distinctBy { it.chapterNo }
            .take(chapterCount)
    }

    /**
     * Title, summary, conflict and characters fall back to the given outline, but detail and hook
     * do not, so a reply without them leaves them blank for validation to catch.
     */
    private fun parseStructuredChapterDetailFromText(
        text: String,
        fallbackChapter: StructuredChapterOutline
    ): StructuredChapterOutline {
        val title = extractChapterTitle(text).ifBlank { fallbackChapter.title }
        return fallbackChapter.copy(
            title = normalizeChapterTitle(title, fallbackChapter.chapterNo),
            summary = extractChapterSummary(text).ifBlank { fallbackChapter.summary },
            detailOutline = extractChapterDetailOutline(text),
            endingHook = extractChapterEndingHook(text),
            keyConflict = extractChapterBlockField(text, "核心冲突").ifBlank { fallbackChapter.keyConflict },
            charactersInvolved = extractChapterBlockField(text, "涉及角色").ifBlank { fallbackChapter.charactersInvolved },
            targetWords = extractChapterTargetWords(text, fallbackChapter.targetWords)
        )
    }

    /**
     * Shows the failure message and then throws the same text when a required field is blank; no
     * other field is checked.
     */
    private fun validateGeneratedOutline(
        chapter: StructuredChapterOutline,
        requireDetail: Boolean,
        requireHook: Boolean
    ) {
        val missingDetail = requireDetail && chapter.detailOutline.isBlank()
        val missingHook = requireHook && chapter.endingHook.isBlank()
        if (missingDetail || missingHook) {
            showAIFailure(
                "\u539f\u56e0\uff1a\u6a21\u578b\u672a\u8fd4\u56de\u6240\u9700\u7684\u7ec6\u7eb2\u6216\u7ae0\u8282\u94a9\u5b50\u3002\n\u89e3\u51b3\u529e\u6cd5\uff1a\u8bf7\u91cd\u65b0\u751f\u6210\uff0c\u82e5\u6301\u7eed\u51fa\u73b0\uff0c\u8bf7\u68c0\u67e5\u6a21\u578b\u548c\u63d0\u793a\u8bcd\u8bbe\u7f6e\u3002"
            )
            throw IllegalStateException(
                "\u539f\u56e0\uff1a\u6a21\u578b\u672a\u8fd4\u56de\u6240\u9700\u7684\u7ec6\u7eb2\u6216\u7ae0\u8282\u94a9\u5b50\u3002\n\u89e3\u51b3\u529e\u6cd5\uff1a\u8bf7\u91cd\u65b0\u751f\u6210\uff0c\u82e5\u6301\u7eed\u51fa\u73b0\uff0c\u8bf7\u68c0\u67e5\u6a21\u578b\u548c\u63d0\u793a\u8bcd\u8bbe\u7f6e\u3002"
            )
        }
    }

    // Text summaries of story outlines, chapters and hooks, rendering of a full story plan, updating
    // the story plan draft from a structured plan, and building a story bible draft from a plan draft.
    private fun buildOutlineIndex(chapters: List<StructuredChapterOutline>): String {
        return chapters.sortedBy { it.chapterNo }.joinToString("\n\n") { chapter ->
            buildString {
                append("${normalizeChapterTitle(chapter.title, chapter.chapterNo)}\n")
                // A blank summary shows a placeholder, and other empty fields are left out of the
                // entry.
                append("摘要：${chapter.summary.ifBlank { "待补充" }}\n")
                if (chapter.keyConflict.isNotBlank()) append("核心冲突：${chapter.keyConflict}\n")
                if (chapter.charactersInvolved.isNotBlank()) append("涉及角色：${chapter.charactersInvolved}\n")
                if (chapter.detailOutline.isNotBlank()) append("细纲：\n${chapter.detailOutline}\n")
                if (chapter.endingHook.isNotBlank()) append("尾钩：${chapter.endingHook}")
            }.trim()
        }
    }

    /**
     * Full form: the detail label is always written with its lines after it and the hook line
     * last, matching what extractChapterDetailOutline reads back.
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
     * Only chapters with hooks appear, one "title：hook" line each, in chapter order.
     */
    private fun buildHooksSummary(chapters: List<StructuredChapterOutline>): String {
        return chapters.sortedBy { it.chapterNo }
            .filter { it.endingHook.isNotBlank() }
            .joinToString("\n") { chapter ->
                "${normalizeChapterTitle(chapter.title, chapter.chapterNo)}：${chapter.endingHook}"
            }
            .trim()
    }

    /**
     * Uses the section headings that parseStoryPlan reads; chapter outlines are written in their
     * stored form.
     */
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

    /**
     * Animates the fully rendered plan into the draft. The phase is completed when ready, chapter
     * details when generating with any detail or hook, light outline when generating otherwise,
     * and unchanged when not generating.
     */
    private suspend fun updateStoryPlanDraftFromStructured(
        plan: StructuredStoryPlan,
        statusText: String,
        isGenerating: Boolean,
        readyToImport: Boolean
    ) {
        val structuredChapters = plan.chapterOutlines.sortedBy { it.chapterNo }
        val hasDetailOutline = structuredChapters.any { it.detailOutline.isNotBlank() || it.endingHook.isNotBlank() }
        animateStoryPlanDraft(
            storyPlan.copy(
                streamText = renderStructuredStoryPlan(plan),
                summary = plan.summary,
                characterProfile = plan.characterProfile,
                worldview = plan.worldview,
                masterOutline = plan.masterOutline,
                chapterOutlineBlocks = structuredChapters.map { buildStoredChapterOutlineBlock(it) },
                hooks = plan.hooks.ifBlank { buildHooksSummary(structuredChapters) },
                memory = plan.memory,
                generationPhase = when {
                    readyToImport -> STORY_PLAN_PHASE_COMPLETED
                    isGenerating && hasDetailOutline -> STORY_PLAN_PHASE_CHAPTER_DETAILS
                    isGenerating -> STORY_PLAN_PHASE_LIGHT_OUTLINE
                    else -> storyPlan.generationPhase
                },
                resumeAvailable = if (readyToImport) {
                    false
                } else {
                    // Resume is offered whenever the merged draft has recoverable progress, unless
                    // it is ready to import.
                    currentStoryPlanHasRecoverableProgress(
                        storyPlan.copy(
                            summary = plan.summary,
                            chapterOutlineBlocks = structuredChapters.map {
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
     * Arguments are positional, so their order follows the constructor; the worldview fills both
     * the world-building slot and the worldview slot.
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


    /**
     * Builds light chapter outlines until [plannedChapters] are collected, resuming from the
     * cached outlines and saving every finished batch into the story plan draft.
     * Returns an empty list when a batch yields no text or no usable chapters.
     */
    private suspend fun generateLightOutlinesInBatches(
        title: String,
        genre: String,
        bible: StoryBibleDraft,
        plannedChapters: Int,
        targetWordsPerChapter: Int
    ): List<StructuredChapterOutline> {
        // A full cache returns without making any request.
        if (storyPlan.lightOutlineCache.size >= plannedChapters) {
            return storyPlan.lightOutlineCache.sortedBy { it.chapterNo }.take(plannedChapters)
        }
        // Cached outlines outside 1..plannedChapters are dropped, and the loop resumes at the
        // collected count plus one.
        val collected = storyPlan.lightOutlineCache
            .filter { it.chapterNo in 1..plannedChapters }
            .sortedBy { it.chapterNo }
            .toMutableList()
        appendStoryPlanLog(
            "生成",
            if (collected.isEmpty()) {
                "开始生成分章摘要，共 $plannedChapters 章。"
            } else {
                "继续生成分章摘要，已完成 ${collected.size}/$plannedChapters 章。"
            }
        )
        while (collected.size < plannedChapters) {
            currentCoroutineContext().ensureActive()
            val startChapter = collected.size + 1
            // Because the collected count is below plannedChapters inside the loop, endChapter
            // always equals startChapter here, so each request covers exactly one chapter.
            val endChapter = min(collected.size + 1, plannedChapters)
            val existingOutlineText = collected.joinToString("\n\n") { buildStoredChapterOutlineBlock(it) }
            // Only the last six outlines are sent for continuity, which keeps the prompt bounded.
            val continuityContext = collected.takeLast(6)
                .joinToString("\n\n") { buildStoredChapterOutlineBlock(it) }
                .ifBlank { "暂无已生成章节，请从开篇起势。" }
            // The preview shows the base plan plus all collected outlines, and the streamed reply
            // is appended after it.
            val prefixText = buildString {
                append(
                    renderStoryPlanBasePreview(
                        bible.summary,
                        bible.characterProfile,
                        bible.worldview,
                        buildMasterOutlineFromBible(bible)
                    )
                )
                append("\n\n【分章摘要】")
                if (existingOutlineText.isNotBlank()) {
                    append("\n")
                    append(existingOutlineText)
                    append("\n\n")
                } else {
                    append("\n")
                }
            }
            appendStoryPlanLog(
                "生成",
                if (startChapter == endChapter) {
                    "正在生成第 $startChapter 章摘要。"
                } else {
                    "正在生成第 $startChapter 章到第 $endChapter 章摘要。"
                }
            )
            val rangeLabel = if (startChapter == endChapter) {
                "第 $startChapter 章"
            } else {
                "第 $startChapter 章到第 $endChapter 章"
            }
            val baseDraft = storyPlan.copy(
                chapterOutlineBlocks = collected.map { buildStoredChapterOutlineBlock(it) },
                lightOutlineCache = collected.toList(),
                generationPhase = STORY_PLAN_PHASE_LIGHT_OUTLINE,
                isGenerating = true,
                readyToImport = false
            )
            val statusText = "正在流式规划${rangeLabel}摘要..."
            val userPrompt = """
                    请根据以下小说策划稿，继续规划${rangeLabel}的轻量章节大纲。

                    书名：${title.trim()}
                    题材：$genre
                    故事简介：${bible.summary}
                    单章目标字数：$targetWordsPerChapter

                    小说策划稿：
                    - 主线推进：${bible.storyMainline.ifBlank { "无" }}
                    - 终局方向：${bible.endingPlan.ifBlank { "无" }}
                    - 人物弧线：${bible.characterArcs.ifBlank { "无" }}
                    - 世界规则：${bible.worldBuilding.ifBlank { "无" }}
                    - 核心伏笔：${bible.coreForeshadowing.ifBlank { "无" }}
                    - 补充备注：${bible.extraNotes.ifBlank { "无" }}

                    角色设定：
                    ${bible.characterProfile.ifBlank { "暂无" }}

                    已生成章节参考（用于保持连续性）：
                    $continuityContext

                    请直接输出${rangeLabel}，严格使用下面格式，不要加额外说明：
                    第${startChapter}章 标题
                    - 本章摘要：本章摘要，突出剧情推进与人物状态变化
                    - 核心冲突：本章核心冲突
                    - 涉及角色：涉及角色，逗号分隔
                    - 目标字数：$targetWordsPerChapter

                    要求：
                    1. 必须严格覆盖${rangeLabel}，不多不少；
                    2. 这一步只写标题、摘要、冲突和涉及角色，不要写细纲与正文；
                    3. 标题要具体、推进连续，符合爆款网文章节节奏；
                    4. 新生成章节必须承接前文进度，冲突和悬念持续升级。
                """.trimIndent()
            val result = streamStoryPlanStage(
                baseDraft,
                prefixText,
                statusText,
                "你是中文长篇网文章节规划助手。请严格按用户指定格式直接输出，不要 JSON，不要代码块，不要解释。",
                userPrompt
            )
            // A failed request ends the whole loop with an empty list, which
            // buildStructuredStoryPlan reports as no usable outline; chapters saved so far stay in
            // the cache.
            val text = result.text ?: return emptyList()
            // Only outlines for the requested chapter are kept, so other chapters in the reply add
            // nothing.
            val parsed = parseStructuredChapterOutlinesFromText(text, endChapter, targetWordsPerChapter)
                .filter { it.chapterNo in startChapter..endChapter }
            // A reply without a usable chapter also ends the loop rather than retrying.
            if (parsed.isEmpty()) {
                return emptyList()
            }
            collected += parsed
            // After sorting, duplicate numbers keep their first entry.
            val normalized = collected
                .sortedBy { it.chapterNo }
                .distinctBy { it.chapterNo }
                .take(plannedChapters)
            collected.clear()
            collected += normalized
            // Saved after every chapter, so a later resume continues from the next missing number.
            setStoryPlanDraft(
                storyPlan.copy(
                    streamText = renderStoryPlanBasePreview(
                        bible.summary,
                        bible.characterProfile,
                        bible.worldview,
                        buildMasterOutlineFromBible(bible)
                    ) + "\n\n【分章摘要】\n" + collected.joinToString("\n\n") { buildStoredChapterOutlineBlock(it) },
                    chapterOutlineBlocks = collected.map { buildStoredChapterOutlineBlock(it) },
                    lightOutlineCache = collected.toList(),
                    generationPhase = STORY_PLAN_PHASE_LIGHT_OUTLINE,
                    isGenerating = true,
                    readyToImport = false,
                    statusText = if (collected.size >= plannedChapters) {
                        "临时策划草稿已完成，正在整理可导入创作库的内容..."
                    } else {
                        "临时策划草稿已保存，已完成前 ${collected.size} 章摘要，正在继续生成后续章节..."
                    }
                )
            )
            appendStoryPlanLog(
                "入库",
                if (startChapter == endChapter) {
                    "第 $startChapter 章摘要已保存（当前 ${collected.size}/$plannedChapters）。"
                } else {
                    "第 $startChapter-$endChapter 章摘要已保存（当前 ${collected.size}/$plannedChapters）。"
                }
            )
        }
        return collected
            .sortedBy { it.chapterNo }
            .distinctBy { it.chapterNo }
            .take(plannedChapters)
    }


    /**
     * Two stages: the story bible, reused when the draft already has a summary, mainline and
     * character profile, then the light chapter outlines. Returns the plan, or an error when the
     * bible request or the outline stage produces nothing.
     */
    private suspend fun buildStructuredStoryPlan(
        title: String,
        genre: String,
        summary: String,
        worldview: String,
        plannedChapters: Int,
        targetWordsPerChapter: Int,
        characterProfile: String
    ): StoryPlanBuildResult {
        val bible = when {
            storyPlan.summary.isNotBlank() &&
                storyPlan.storyMainline.isNotBlank() &&
                storyPlan.characterProfile.isNotBlank() -> {
                setStoryPlanDraft(
                    storyPlan.copy(
                        generationPhase = STORY_PLAN_PHASE_STORY_BIBLE,
                        resumeAvailable = true,
                        isGenerating = true,
                        readyToImport = false,
                        statusText = "已读取本地小说策划稿，正在继续规划章节摘要..."
                    )
                )
                appendStoryPlanLog("生成", "已复用本地保存的小说设定。")
                buildStoryBibleFromDraft(storyPlan)
            }
            else -> {
                appendStoryPlanLog("生成", "开始生成故事简介、人物、世界观与总纲。")
                val bibleBase = storyPlan.copy(
                    generationPhase = STORY_PLAN_PHASE_STORY_BIBLE,
                    resumeAvailable = false,
                    isGenerating = true
                )
                val prompt = """
                    请先为这部作品生成“小说策划稿”。你需要自动补全缺失信息，但不能脱离中文网文连载的节奏与商业感。

                    书名：${title.trim()}
                    题材：$genre
                    用户简介：${summary.trim().ifBlank { "未提供，请根据题材补全" }}
                    用户角色设定：${characterProfile.trim().ifBlank { "未提供，请自动生成主角、核心配角、核心反派" }}
                    用户世界观：${worldview.trim().ifBlank { "未提供，请自动生成规则、势力与舞台" }}
                    计划章节数：$plannedChapters
                    单章目标字数：$targetWordsPerChapter

                    请直接按下面固定结构输出，不要额外增加标题，不要解释：
                    【故事简介】
                    <完整可用的故事简介>

                    【角色设定】
                    <主角、核心配角、核心反派、重要角色，按条目分段写，包含身份/背景、性格、目标等>

                    【世界观】
                    <完整的世界规则、时代背景、势力格局、地点与限制条件>

                    【总纲】
                    【主线推进】
                    <整本书主线推进、阶段目标与节奏安排>
                    【终局方向】
                    <终局方向、高潮落点、主要人物结局>
                    【人物弧线】
                    <主要人物成长弧线、关系变化与阶段状态>
                    【世界搭建】
                    <世界规则、势力、地点、能力体系与限制条件的提炼版>
                    【核心伏笔】
                    <核心伏笔、悬念、反转与回收节奏>
                    【文风设定】
                    <文风、叙事节奏、语言气质、连载风格与续写约束>

                    【长期记忆】
                    <后续写作长期使用的记忆稿，覆盖主线、人物关系、世界规则、伏笔与续写约束>

                    要求：
                    1. 服务于长篇连载创作，强调冲突、爽点、悬念、成长线；
                    2. 内容要具体、可执行，避免空话；
                    3. 这一步不要写分章细纲；
                    4. 若用户简介中带有【创作要求】的文风要求，【文风设定】必须原样沿用该描述词，不得改写、简化或替换。
                """.trimIndent()
                val bibleResult = streamStoryPlanStage(
                    baseDraft = bibleBase,
                    prefixText = "",
                    statusText = "正在生成小说，补全主线、人物弧线与世界规则...",
                    systemPrompt = "你是专业的中文长篇网文总策划。请严格按用户指定的章节结构直接输出正文内容，不要 JSON，不要代码块，不要解释。",
                    userPrompt = prompt
                )
                // The request's error message, or a default, becomes the result; nothing is thrown
                // here.
                val bibleText = bibleResult.text ?: return StoryPlanBuildResult(
                    errorMessage = bibleResult.errorMessage ?: "小说策划生成失败。"
                )
                val generatedBible = parseStoryBibleDraftFromText(
                    text = bibleText,
                    title = title,
                    genre = genre,
                    requestedSummary = summary,
                    requestedWorldview = worldview,
                    requestedCharacterProfile = characterProfile
                )
                appendStoryPlanLog("生成", "小说设定已生成并保存。")
                generatedBible
            }
        }
        var plan = StructuredStoryPlan(
            summary = bible.summary,
            characterProfile = bible.characterProfile,
            worldview = bible.worldview,
            masterOutline = buildMasterOutlineFromBible(bible),
            chapterOutlines = emptyList(),
            hooks = "",
            memory = bible.memory
        )
        // Existing stream text is kept, and only an empty one is replaced by the base preview with
        // memory. The draft is saved with resume available before outlines start.
        setStoryPlanDraft(
            storyPlan.copy(
                streamText = storyPlan.streamText.ifBlank {
                    renderStoryPlanBasePreview(
                        summary = bible.summary,
                        characterProfile = bible.characterProfile,
                        worldview = bible.worldview,
                        masterOutline = plan.masterOutline
                    ) + "\n\n【长期记忆】\n${bible.memory}"
                },
                summary = bible.summary,
                characterProfile = bible.characterProfile,
                worldview = bible.worldview,
                masterOutline = plan.masterOutline,
                memory = bible.memory,
                storyMainline = bible.storyMainline,
                endingPlan = bible.endingPlan,
                characterArcs = bible.characterArcs,
                coreForeshadowing = bible.coreForeshadowing,
                extraNotes = bible.extraNotes,
                generationPhase = STORY_PLAN_PHASE_LIGHT_OUTLINE,
                resumeAvailable = true,
                isGenerating = true,
                readyToImport = false,
                statusText = "临时策划草稿已保存，基础设定已完成，正在规划分章摘要..."
            )
        )
        val outlines = generateLightOutlinesInBatches(
            title = title,
            genre = genre,
            bible = bible,
            plannedChapters = plannedChapters,
            targetWordsPerChapter = targetWordsPerChapter
        )
        if (outlines.isEmpty()) {
            return StoryPlanBuildResult(errorMessage = "模型未返回有效的章节规划。")
        }
        // The preview lists only the number, title and whitespace-collapsed summary of each
        // chapter, while chapterOutlineBlocks keep the full stored form.
        setStoryPlanDraft(
            storyPlan.copy(
                streamText = renderStoryPlanBasePreview(
                    summary = bible.summary,
                    characterProfile = bible.characterProfile,
                    worldview = bible.worldview,
                    masterOutline = plan.masterOutline
                ) + "\n\n【分章摘要】\n" + outlines.joinToString("\n\n") { outline ->
                    buildString {
                        append("第 ${outline.chapterNo} 章 ${outline.title}")
                        if (outline.summary.isNotBlank()) {
                            val summaryPreview = outline.summary.trim().replace("\\s+".toRegex(), " ")
                            append("\n摘要：$summaryPreview")
                        }
                    }
                },
                chapterOutlineBlocks = outlines.map { buildStoredChapterOutlineBlock(it) },
                generationPhase = STORY_PLAN_PHASE_LIGHT_OUTLINE,
                resumeAvailable = true,
                isGenerating = true,
                readyToImport = false,
                statusText = "分章摘要已完成，正在整理可导入创作库的策划稿..."
            )
        )
        // hooks stay empty. Only the light blocks are stored at this stage.
        plan = plan.copy(chapterOutlines = outlines, hooks = "")
        // The draft is still marked as generating; the caller sets the completed state afterwards.
        updateStoryPlanDraftFromStructured(
            plan = plan,
            statusText = "临时策划草稿已完成，确认后可导入创作库；写正文前会自动完善当前章细纲与尾钩。",
            isGenerating = true,
            readyToImport = false
        )
        return StoryPlanBuildResult(plan = plan)
    }

    /**
     * Stops the job. A draft without a title is discarded and the dialog closed; otherwise the
     * draft is kept as paused with resume available.
     */
    fun pauseStoryPlanning() {
        storyPlanJob?.cancel()
        if (storyPlan.title.isBlank()) {
            setStoryPlanDraft(StoryPlanDraft())
            dialog = RootDialog.None
            return
        }
        val currentChapterOutlineCount = storyPlan.chapterOutlineBlocks.size
        setStoryPlanDraft(
            storyPlan.copy(
                resumeAvailable = true,
                isGenerating = false,
                readyToImport = false,
                generationPhase = STORY_PLAN_PHASE_PAUSED,
                statusText = if (currentChapterOutlineCount > 0) {
                    "已暂停生成，已保留前 $currentChapterOutlineCount 章摘要，点击「继续生成」可继续生成。"
                } else {
                    "已暂停生成，点击「生成大纲」可继续生成。"
                }
            )
        )
        appendStoryPlanLog("暂停", "用户已暂停生成，当前进度已保存，可稍后继续。")
    }

    // Stopping, resuming, closing and discarding the temporary story-planning session, plus a helper
    // that pulls a labelled field out of a text block.


    fun stopStoryPlanningGeneration() {
        // Cancels and discards the draft entirely, the same as discardStoryPlanning.
        storyPlanJob?.cancel()
        setStoryPlanDraft(StoryPlanDraft())
        dialog = RootDialog.None
    }

    /**
     * Restarts generation from the saved draft. It stops silently for a draft without a title, and
     * stops after opening the license dialog or showing the failure message when the license or
     * API key is missing.
     */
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
                resumeAvailable = true,
                isGenerating = true,
                readyToImport = false,
                statusText = resumeText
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
        dialog = RootDialog.StoryPlanning
        // Launched without a dispatcher, so it runs on viewModelScope's main dispatcher and the
        // client calls suspend it.
        storyPlanJob = viewModelScope.launch {
            val failedResumeText = "续跑失败，请稍后重试。"
            // Recorded once per run, before generation starts and outside the try below.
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
                // Cancellation returns without touching the draft, leaving it as the cancelling
                // action set it.
                return@launch
            } catch (e: Throwable) {
                StoryPlanBuildResult(
                    errorMessage = e.message ?: failedResumeText
                )
            }

            // A failed run keeps the draft, marks it failed, with resume when there is progress,
            // bumps the error sequence and shows the stored error message.
            if (buildResult.plan == null) {
                val failedDraft = storyPlan.copy(
                    generationPhase = STORY_PLAN_PHASE_FAILED,
                    resumeAvailable = currentStoryPlanHasRecoverableProgress(),
                    isGenerating = false,
                    readyToImport = false,
                    statusText = "继续生成失败，已保留当前临时策划草稿。",
                    errorMessage = buildResult.errorMessage ?: failedResumeText
                )
                setStoryPlanDraft(failedDraft)
                appendStoryPlanLog(
                    "失败",
                    buildResult.errorMessage ?: failedResumeText
                )
                storyPlanErrorSeq += 1
                showAIFailure(storyPlan.errorMessage ?: "")
                return@launch
            }

            val generatedPlan = buildResult.plan
            // The structured update animates the full plan, and the following save marks it
            // completed and clears any earlier error.
            updateStoryPlanDraftFromStructured(
                plan = generatedPlan,
                statusText = "临时策划草稿生成完成，确认后可导入创作库。",
                isGenerating = false,
                readyToImport = true
            )
            setStoryPlanDraft(
                storyPlan.copy(
                    generationPhase = STORY_PLAN_PHASE_COMPLETED,
                    resumeAvailable = false,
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

    /**
     * Stops generation. A titled draft that is ready to import is saved unchanged; otherwise it is
     * paused, and a pause log entry is added only if it was generating.
     */
    fun closeStoryPlanning() {
        storyPlanJob?.cancel()
        val generating = storyPlan.isGenerating
        if (storyPlan.title.isBlank()) {
            setStoryPlanDraft(StoryPlanDraft())
            dialog = RootDialog.None
            return
        }
        if (storyPlan.readyToImport) {
            dialog = RootDialog.None
            persistAsync()
            return
        }
        // Resume availability follows recoverable progress; without any progress the status says
        // the run was cancelled.
        val pausedDraft = storyPlan.copy(
            generationPhase = STORY_PLAN_PHASE_PAUSED,
            resumeAvailable = currentStoryPlanHasRecoverableProgress(),
            isGenerating = false,
            readyToImport = false,
            statusText = if (currentStoryPlanHasRecoverableProgress()) {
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
        dialog = RootDialog.None
    }

    fun discardStoryPlanning() {
        storyPlanJob?.cancel()
        setStoryPlanDraft(StoryPlanDraft())
        dialog = RootDialog.None
    }

    /**
     * Same lookup as extractField: labels in order, unescaped, with the value running to the end
     * of the line.
     */
    private fun extractProfileField(block: String, vararg labels: String): String {
        labels.forEach { label ->
            val match = Regex("$label[：:]\\s*(.+)").find(block)
            val value = match?.groupValues?.getOrNull(1)?.trim()
            if (!value.isNullOrBlank()) return value
        }
        return ""
    }

    // Importing a story plan into the library, applying user character settings, and starting
    // next-chapter generation in the view model scope.

    private fun importCharacterCardsFromProfile(
        novel: Novel,
        characterProfile: String
    ) {
        // Splits the profile into blocks separated by blank lines and adds one character card per
        // block; a blank profile adds nothing.
        val characterBlocks = characterProfile
            .trim()
            .split(Regex("\\n\\s*\\n+"))
            .map { it.trim() }
            .filter { it.isNotBlank() }
        if (characterBlocks.isEmpty()) return

        characterBlocks.forEachIndexed { index, block ->
            val lines = block.lines().map { it.trim() }.filter { it.isNotBlank() }
            val firstLine = lines.firstOrNull().orEmpty()
            // Example: "1. 主角：阿明" gives role "主角" and name "阿明". A first line without a colon
            // leaves the role at its default and takes the name from a name label or a numbered
            // placeholder.
            val roleWithNameMatch = Regex("^(?:\\d+\\.\\s*)?([^：:]+)[：:]\\s*(.+)$").find(firstLine)
            val role = roleWithNameMatch?.groupValues?.getOrNull(1)?.trim()
                .orEmpty()
                .ifBlank { "角色" }
            val characterName = roleWithNameMatch?.groupValues?.getOrNull(2)?.trim()
                .orEmpty()
                .ifBlank {
                    extractProfileField(block, "姓名", "名字", "角色名")
                        .ifBlank { "角色${index + 1}" }
                }

            // Ids combine the current time with the block index, and the four avatar colours
            // repeat by index. The quote falls back to a goal or note line before the placeholder.
            addCharacter(
                CharacterCard(
                    id = "char-${System.currentTimeMillis()}-$index",
                    novelId = novel.id,
                    novelTitle = novel.title,
                    name = characterName,
                    role = role,
                    identity = extractProfileField(block, "身份", "身份/背景", "背景", "定位")
                        .ifBlank { lines.getOrNull(1).orEmpty().ifBlank { "身份待补充" } },
                    personality = extractProfileField(block, "性格", "个性")
                        .ifBlank { "性格待补充" },
                    appearance = extractProfileField(block, "外貌", "外貌特征", "长相")
                        .ifBlank { "外貌待补充" },
                    relationship = extractProfileField(block, "关系", "人物关系")
                        .ifBlank { "关系待补充" },
                    quote = extractProfileField(block, "金句", "台词", "代表台词")
                        .ifBlank { extractProfileField(block, "目标", "备注").ifBlank { "代表台词待补充" } },
                    ability = extractProfileField(block, "主角能力", "金手指", "特殊能力", "能力"),
                    avatarColor = listOf(
                        Color(0xFF165DFF),
                        Color(0xFF7B61FF),
                        Color(0xFF00B42A),
                        Color(0xFFFF7D00)
                    )[index % 4]
                )
            )
        }
    }

    /**
     * Applies the user's own ability, identity and personality to the protagonist card: the first
     * card whose role contains 主角, or else the novel's first card. Ability is replaced whenever
     * given, while identity and personality replace only placeholder values.
     */
    private fun applyUserCharacterSetting(
        novel: Novel,
        characterProfile: String?
    ) {
        val safeProfile = characterProfile.orEmpty()
        if (safeProfile.isBlank()) return
        val protagonist = characters.firstOrNull {
            it.novelId == novel.id && it.role.contains("主角")
        } ?: characters.firstOrNull { it.novelId == novel.id } ?: return

        val userAbility = extractProfileField(safeProfile, "主角能力", "金手指", "特殊能力", "能力")
        val userIdentity = extractProfileField(safeProfile, "身份", "身份/背景", "背景", "定位")
        val userPersonality = extractProfileField(safeProfile, "性格", "个性")

        if (
            userAbility.isBlank() &&
            userIdentity.isBlank() &&
            userPersonality.isBlank()
        ) {
            return
        }

        updateCharacter(
            protagonist.copy(
                ability = userAbility.ifBlank { protagonist.ability },
                identity = if (protagonist.identity.contains("待补充")) {
                    userIdentity.ifBlank { protagonist.identity }
                } else {
                    protagonist.identity
                },
                personality = if (protagonist.personality.contains("待补充")) {
                    userPersonality.ifBlank { protagonist.personality }
                } else {
                    protagonist.personality
                }
            )
        )
    }

    fun importStoryPlanToLibrary(): String {
        storyPlanJob?.cancel()
        val plan = storyPlan
        if (plan.chapterOutlineBlocks.isEmpty()) {
            return "还没有可导入的章节大纲，请先点击「生成大纲」。"
        }
        // Example: 8 outline blocks with 20 planned chapters import 8 chapters and report that the
        // rest are missing; blocks for all 20 import all 20.
        val importCount = plan.chapterOutlineBlocks.size.coerceAtMost(plan.plannedChapters)
        val resolvedImportCount = when {
            importCount in 1 until plan.plannedChapters -> importCount
            else -> plan.plannedChapters
        }
        val chapterTitles = plan.chapterOutlineBlocks
            .mapIndexed { index, block -> normalizeChapterTitle(extractChapterTitle(block), index + 1) }
            .take(resolvedImportCount)

        // addNewNovel selects the novel and saves it, with editor opening and seeded content
        // turned off.
        val novel = addNewNovel(
            title = plan.title,
            genre = plan.genre,
            summary = plan.summary,
            worldview = plan.worldview,
            cover = randomCoverPreset(),
            plannedChapters = resolvedImportCount,
            // Blank, since importCharacterCardsFromProfile below builds the cards from the profile.
            characterProfile = "",
            chapterTitles = chapterTitles,
            openEditorAfterCreate = false,
            seedFirstChapterContent = false,
            extraTags = listOf(plan.requestedAudience.orEmpty().trim()) + plan.requestedTags.orEmpty()
        )
        importCharacterCardsFromProfile(
            novel = novel,
            characterProfile = plan.characterProfile.ifBlank { plan.requestedCharacterProfile.orEmpty() }
        )
        applyUserCharacterSetting(
            novel = novel,
            characterProfile = plan.requestedCharacterProfile
        )
        // The style setting combines the preset template and the custom style, falling back to the
        // plan's extra notes.
        val resolvedWritingStyle = buildString {
            val presetTemplate = WritingStyleCatalog.template(plan.requestedWritingStyle.orEmpty()).trim()
            if (presetTemplate.isNotBlank()) {
                append(presetTemplate)
            }
            val customStyle = plan.requestedCustomWritingStyle.orEmpty().trim()
            if (customStyle.isNotBlank()) {
                if (isNotEmpty()) append('\n')
                append("【自定义文风要求】").append('\n')
                append(customStyle)
            }
        }.ifBlank {
            plan.extraNotes.trim()
        }
        if (resolvedWritingStyle.isNotBlank()) {
            saveNovelSetting(
                novelId = novel.id,
                type = OUTLINE_TYPE_STYLE_SETTING,
                title = "文风设定",
                content = resolvedWritingStyle
            )
        }
        // The character setting keeps the user's profile and the generated profile as separate
        // labelled parts.
        val resolvedCharacterSetting = buildString {
            val userProfile = plan.requestedCharacterProfile.orEmpty().trim()
            if (userProfile.isNotBlank()) {
                append("【用户设定】").append('\n')
                append(userProfile).append('\n')
            }
            val aiProfile = plan.characterProfile.trim()
            if (aiProfile.isNotBlank()) {
                if (isNotEmpty()) append('\n')
                append("【AI 补全】").append('\n')
                append(aiProfile)
            }
        }.trim()
        if (resolvedCharacterSetting.isNotBlank()) {
            saveNovelSetting(
                novelId = novel.id,
                type = OUTLINE_TYPE_CHARACTER_SETTING,
                title = "人物设定",
                content = resolvedCharacterSetting
            )
        }
        // Outline ids use System.currentTimeMillis(); chapter materials also carry their 1-based
        // order in the id.
        addOutline(
            OutlineMaterial(
                id = "out-${System.currentTimeMillis()}-master",
                novelId = novel.id,
                type = "master_outline",
                title = "《${novel.title}》总纲",
                content = buildProjectOverviewOutline(
                    summary = plan.summary,
                    characterProfile = plan.characterProfile,
                    worldview = plan.worldview,
                    styleGuide = plan.extraNotes,
                    masterOutline = plan.masterOutline
                ),
                tags = listOf("AI 总纲", novel.genre),
                updatedAt = "刚刚"
            )
        )
        if (plan.hooks.isNotBlank()) {
            addOutline(
                OutlineMaterial(
                    id = "out-${System.currentTimeMillis()}-hooks",
                    novelId = novel.id,
                    type = "foreshadow",
                    title = "《${novel.title}》章节钩子",
                    content = plan.hooks,
                    tags = listOf("AI 钩子", novel.genre),
                    updatedAt = "刚刚"
                )
            )
        }
        addOutline(
            OutlineMaterial(
                id = "out-${System.currentTimeMillis()}-memory",
                novelId = novel.id,
                type = "setting",
                title = "《${novel.title}》长期记忆",
                content = plan.memory,
                tags = listOf("AI 记忆", novel.genre),
                updatedAt = "刚刚"
            )
        )
        // Only the imported number of blocks become chapter outlines, each titled from the block's
        // first line.
        plan.chapterOutlineBlocks.take(resolvedImportCount).forEachIndexed { index, block ->
            val order = index + 1
            addOutline(
                OutlineMaterial(
                    id = "out-${System.currentTimeMillis()}-chapter-$order",
                    novelId = novel.id,
                    type = "chapter_outline",
                    title = normalizeChapterTitle(extractChapterTitle(block), order),
                    content = block.trim(),
                    tags = listOf("AI 分章摘要", novel.genre),
                    updatedAt = "刚刚"
                )
            )
        }
        // Navigation happens before the draft is cleared, and the dialog closes last.
        activeTab = MainTab.LIBRARY
        openChapterList(novel.id)
        setStoryPlanDraft(StoryPlanDraft())
        dialog = RootDialog.None
        return if (resolvedImportCount < plan.plannedChapters) {
            "已导入 $resolvedImportCount 章大纲到创作库，其余章节尚未生成。"
        } else {
            "大纲摘要已导入创作库，可直接按分章大纲批量生成正文。"
        }
    }

    /**
     * Entry point for a single chapter: returns when the license or API key check fails, and
     * otherwise launches the work on Dispatchers.Default.
     */
    fun generateNextChapterWithMemoryInViewModelScope(
        novelId: String,
        onComplete: (String?) -> Unit
    ) {
        if (!ensureSoftwareLicenseDialogForAiEntry()) return
        if (!ensureApiKeyConfigured()) return
        viewModelScope.launch(Dispatchers.Default) {
            runGenerateNextChapterWithMemory(novelId, onComplete)
        }
    }


    // Finds the first empty chapter (or creates one), makes sure its outline and archive are ready,
    // then has the AI write the chapter body and stores it.
    internal suspend fun generateNextChapterWithMemory(novelId: String): String {
        // Only the first volume is searched. Its first empty chapter by order is used, or a new
        // chapter is added at the end.
        var novel = novels.firstOrNull { it.id == novelId } ?: return "未找到当前作品。"
        var volume = novel.volumes.firstOrNull() ?: return "当前作品还没有章节容器。"
        val chapter = volume.chapters
            .sortedBy { it.order }
            .firstOrNull { it.content.isBlank() }
            ?: addNewChapter(novelId)
            ?: return "无法创建新的章节草稿。"

        // Adding a chapter may have replaced the novel and volume, so look them up again.
        novel = novels.firstOrNull { it.id == novelId } ?: novel
        volume = novel.volumes.firstOrNull() ?: volume
        // The order is read from the refreshed volume, with the chapter count as a fallback.
        val chapterOrder = volume.chapters.firstOrNull { it.id == chapter.id }?.order ?: volume.chapters.size

        val matchedOutline = outlines.firstOrNull {
            it.novelId == novelId && it.type == "chapter_outline" && matchesChapterOrder(it.title, chapterOrder)
        }
        // Prefers a title from the matched outline (its content, or its title when the content is
        // blank); without a matched outline, the chapter's own title is used.
        val fallbackTitle = if (matchedOutline != null) {
            normalizeChapterTitle(
                extractChapterTitle(matchedOutline.content.ifBlank { matchedOutline.title }),
                chapterOrder
            )
        } else {
            normalizeChapterTitle(chapter.title, chapterOrder)
        }
        val recentContext = buildRecentChapterContext(novelId, chapterOrder)

        // This may call the model to fill in detail and hook before the body request below.
        val outline = ensureChapterOutlineReadyForWriting(novelId, chapterOrder, fallbackTitle, recentContext)
        val summary = outline.summary
        val detailOutline = outline.detailOutline
        val endingHook = outline.endingHook
        ensureFourDimArchiveForWriting(novelId, chapterOrder)

        val memory = buildNovelMemory(novelId, chapterOrder)
        recordAIUsage()
        val memoryModeSection = buildMemoryModePromptSection(novelId)
        val prompt = """
            作品：${novel.title}
            题材：${novel.genre}
            章节序号：第 $chapterOrder 章
            章节标题：${outline.title}

            $memoryModeSection

            【长期记忆】
            $memory

            【本章摘要】
            ${summary.ifBlank { "请围绕当前主线推进本章核心事件。" }}

            【本章细纲】
            ${detailOutline.ifBlank { "请延续已有剧情，自行补足本章细纲。" }}

            【章节尾钩目标】
            ${endingHook.ifBlank { "结尾抛出新的危机、反转或真相碎片。" }}

            写作要求：
            1. 直接输出正文，字数控制在 1200-1800 字；
            2. 延续人物关系与世界规则，不能跳设定；
            3. 开头迅速进入冲突，中段推进目标，结尾必须留下尾钩；
            4. 如果是首章，也要写出强悬念开局；
            5. 充分利用本章细纲，不要把章纲原样复述成提纲。
        """.trimIndent()

        val result = requestAIText(
            "你是专业中文网文连载写手。请根据长期记忆、总纲、细纲和已写章节，直接输出可以发布的小说正文，不要解释。",
            prompt
        )

        // The first part of the split reply becomes the body and is archived; a non-blank second
        // part becomes the actual summary.
        val (content, actualSummary) = splitActualSummary(result)
        updateChapterContent(novelId, chapter.id, outline.title, content, actualSummary.takeIf { it.isNotBlank() })
        archiveFourDimChapter(novelId, chapterOrder, outline.title, content)

        // Opens the editor on the written chapter; the returned message names the chapter title.
        openEditor(novelId, chapter.id)
        return "已先完善第 $chapterOrder 章细纲与钩子，并生成 ${outline.title}。"
    }


    // Looks up the novel, its first volume, the chapter and its outline material,
    // prepares the outline and long-term memory off the main thread, then streams
    // the chapter body from the AI client.
    suspend fun streamChapterContent(
        novelId: String,
        chapterId: String,
        chapterTitle: String,
        currentContent: String,
        extraRequirement: String,
        rewriteMode: Boolean,
        onChunk: suspend (String) -> Unit
    ): String {
        // Returns an empty string when the novel, its first volume or the chapter cannot be found;
        // only the first volume is searched.
        val novel = novels.firstOrNull { it.id == novelId } ?: return ""
        val volume = novel.volumes.firstOrNull() ?: return ""
        val chapter = volume.chapters.firstOrNull { it.id == chapterId } ?: return ""
        val chapterOrder = chapter.order
        val outlineDraft = outlines.firstOrNull { it.novelId == novelId && it.type == "chapter_outline" && matchesChapterOrder(it.title, chapterOrder) }
        val normalizedChapterTitle = if (outlineDraft != null) {
            val sourceTitle = outlineDraft.content.ifBlank { outlineDraft.title }
            normalizeChapterTitle(extractChapterTitle(sourceTitle), chapterOrder)
        } else {
            normalizeChapterTitle(chapterTitle.ifBlank { chapter.title }, chapterOrder)
        }
        // Outline completion, archiving and memory assembly run on Dispatchers.Default and may
        // make their own model calls before streaming starts.
        val memory = withContext(Dispatchers.Default) {
            val memoryBudget = memoryBudgets(aiConfig.model)
            val recentContent = volume.chapters
                .filter { it.order < chapterOrder && it.content.isNotBlank() }
                .sortedBy { it.order }
                .let { formatRecentFullTexts(it, memoryBudget.recentFullTextChars, memoryBudget.recentChapterLimit) }
                .ifBlank { "\u6682\u65e0\u5df2\u5b8c\u6210\u524d\u6587\uff0c\u672c\u7ae0\u5c06\u4f5c\u4e3a\u6b63\u5f0f\u6b63\u6587\u7684\u8d77\u59cb\u7ae0\u8282\u3002" }
            val structuredOutline = ensureChapterOutlineReadyForWriting(
                novelId = novelId,
                chapterOrder = chapterOrder,
                fallbackTitle = normalizedChapterTitle,
                recentContext = recentContent
            )
            ensureFourDimArchiveForWriting(novelId, chapterOrder)
            structuredOutline to buildNovelMemory(novelId, chapterOrder)
        }
        val structuredOutline = memory.first
        val finalMemory = memory.second
        val outlineSummary = structuredOutline.summary
        val outlineDetail = structuredOutline.detailOutline
        val endingHook = structuredOutline.endingHook

        recordAIUsage()
        // rewriteMode and the presence of extra requirements each choose between two fixed
        // instruction texts. The streamed result passes through requireContent and is returned
        // without being stored here.
        return aiClient.completeStreamingDetailed(
            config = aiConfig,
            systemPrompt = "\u4f60\u662f\u4e13\u4e1a\u957f\u7bc7\u5c0f\u8bf4\u4f5c\u5bb6\uff0c\u4f9d\u636e\u56db\u7ef4\u8bb0\u5fc6\u4fdd\u6301\u8bbe\u5b9a\u3001\u72b6\u6001\u3001\u4f0f\u7b14\u548c\u6587\u98ce\u8fde\u7eed\u3002\u4e0d\u8981\u89e3\u91ca\uff0c\u4e0d\u8981\u5206\u70b9\uff0c\u6b63\u6587\u5fc5\u987b\u81ea\u7136\u5206\u6bb5\uff0c\u4fdd\u6301\u9002\u5408\u624b\u673a\u9605\u8bfb\u7684\u7f51\u6587\u6392\u7248\u3002",
            userPrompt = """
                    作品：${novel.title}
                    题材：${novel.genre}
                    当前章节：${structuredOutline.title}

                    【长期记忆】
                    $finalMemory

                    【本章摘要】
                    ${outlineSummary.ifBlank { "\u8bf7\u6839\u636e\u5f53\u524d\u4e3b\u7ebf\u8865\u8db3\u672c\u7ae0\u63a8\u8fdb\u76ee\u6807\u3002" }}

                    【本章细纲】
                    ${outlineDetail.ifBlank { "\u8bf7\u5ef6\u7eed\u5df2\u5199\u5185\u5bb9\uff0c\u81ea\u884c\u8865\u8db3\u672c\u7ae0\u5267\u60c5\u63a8\u8fdb\u4e0e\u5c3e\u94a9\u3002" }}

                    【章节尾钩目标】
                    ${endingHook.ifBlank { "\u7ed3\u5c3e\u629b\u51fa\u65b0\u7684\u5371\u673a\u3001\u53cd\u8f6c\u6216\u771f\u76f8\u788e\u7247\u3002" }}

                    【当前章节已有正文】
                    ${currentContent.ifBlank { "\u6682\u65e0\u6b63\u6587\uff0c\u8bf7\u76f4\u63a5\u751f\u6210\u672c\u7ae0\u5b8c\u6574\u5185\u5bb9\u3002" }}

                    ${if (extraRequirement.isBlank()) "" else "\u3010\u7528\u6237\u8865\u5145\u5199\u4f5c\u8981\u6c42\u3011\n$extraRequirement"}

                    写作要求：
                    1. ${if (rewriteMode) "\u76f4\u63a5\u8f93\u51fa\u91cd\u65b0\u751f\u6210\u540e\u7684\u5b8c\u6574\u6b63\u6587\u5185\u5bb9\uff1b" else "\u76f4\u63a5\u8f93\u51fa\u6b63\u6587\u5185\u5bb9\uff1b"}
                    2. 保持中文网文节奏，尽快进入冲突；
                    3. ${if (rewriteMode) "\u5982\u679c\u5df2\u6709\u6b63\u6587\uff0c\u8bf7\u5403\u900f\u5df2\u6709\u5267\u60c5\u4fe1\u606f\u540e\u91cd\u65b0\u7ec4\u7ec7\u8868\u8fbe\uff0c\u4e0d\u8981\u53ea\u505a\u5c40\u90e8\u6539\u5199\uff1b" else "\u5982\u679c\u5f53\u524d\u7ae0\u8282\u5df2\u6709\u5185\u5bb9\uff0c\u8bf7\u987a\u7740\u73b0\u6709\u8349\u7a3f\u7ee7\u7eed\u5199\uff0c\u4e0d\u8981\u91cd\u590d\u524d\u6587\uff1b"}
                    4. 正文要按网文习惯自然分段，每 1-3 句话一段，动作、对白、心理活动、场景切换时主动换段；
                    5. 单段不要过长，尽量保持手机阅读舒适；
                    6. 结尾保留明显尾钩；
                    7. 优先吃透本章摘要和细纲，再展开成正文，不要把章纲直接照抄出来；
                    8. ${if (extraRequirement.isBlank()) "\u4fdd\u6301\u4eba\u7269\u3001\u8bbe\u5b9a\u4e0e\u4e3b\u7ebf\u63a8\u8fdb\u4e00\u81f4\u3002" else "\u91cd\u70b9\u6ee1\u8db3\u201c\u7528\u6237\u8865\u5145\u5199\u4f5c\u8981\u6c42\u201d\uff0c\u4f46\u4e0d\u8981\u504f\u79bb\u672c\u7ae0\u4e3b\u7ebf\u4e0e\u65e2\u6709\u8bbe\u5b9a\u3002"}
                """.trimIndent(),
            onChunk = { chunk -> onChunk(chunk) }
        ).requireContent()
    }

    /**
     * Builds a complete plan text without the model, using the headings parseStoryPlan reads.
     * Chapters go under the detailed-outline heading, which parseStoryPlan accepts when the
     * chapter-summary section is missing.
     */
    private fun fallbackStoryPlan(
        title: String,
        genre: String,
        summary: String,
        worldview: String,
        plannedChapters: Int,
        targetWordsPerChapter: Int,
        characterProfile: String
    ): String {
        val fallbackSummary = summary.ifBlank {
            "《${title.trim()}》讲述主角在 $genre 世界里被卷入一场不断升级的危机，从被动求生走向主动破局，并在每一次反转中逐步接近真正的幕后真相。"
        }
        val fallbackCharacterProfile = characterProfile.ifBlank {
            """1. 主角：林砚
身份：表面普通人，实则与核心异变有直接关联。
性格：冷静克制、执行力极强、越到绝境越清醒。
外貌：黑发清瘦，眼神锋利，常年带着没睡醒般的倦意。
关系：与女主既试探又互相利用；与反派存在旧案牵连。
金句：如果命运非要逼我下场，那我就顺手把棋盘掀了。

2. 核心配角：沈昭
身份：掌握关键情报的调查者。
性格：理性强硬，表面冷淡，实则极重承诺。
外貌：长发束起，气质凌厉，讲话从不绕弯。
关系：与主角结成危险同盟。

3. 核心反派：裴烬
身份：幕后布局者。
性格：耐心、狠厉、极擅操控人心。
外貌：总是衣冠整洁，笑意温和却令人发寒。
关系：不断利用主角成长完成更大的计划。"""
        }
        val fallbackWorldview = worldview.ifBlank {
            "$genre 世界表面秩序稳定，暗地里存在一套只对少数人开放的隐秘规则。每一次异象、资源争夺与势力碰撞，都会把主角进一步拖进更高层的博弈。"
        }
        return """
            【故事简介】
            $fallbackSummary

            【角色设定】
            $fallbackCharacterProfile

            【世界观】
            $fallbackWorldview

            【总纲】
            开局：主角因一次异常事件被迫入局，表层危机迅速失控。
            发展：随着调查深入，主角发现自己与世界核心秘密早已绑定，盟友与敌人的边界不断模糊。
            中段爆点：主角完成第一次强势反杀，掀开更大阴谋的一角。
            后段升级：旧账回收、关系翻转、核心势力正面开战。
            收束方向：围绕主角的真正身份与世界规则源头完成总揭晓，并为长期连载留出更高层战场。

            【章节细纲】
            ${(1..plannedChapters).joinToString("\n\n") { index ->
                """
            第${index}章 ${fallbackChapterTitle(index)}
            - 本章摘要：主角在本章遭遇新的阻力，并获得推动主线的关键线索。
            - 细纲：
            1. 开场迅速抛出当前危机，让主角被迫行动。
            2. 通过对抗、试探或调查，逐步逼近本章答案。
            3. 在中段抬高代价，制造人物关系或局势失衡。
            4. 结尾前揭开局部真相，同时引出更大的威胁。
            - 章节尾钩：本章最后抛出新的真相碎片或更大的威胁。
            """.trimIndent()
            }}

            【章节钩子】
            1. 每章结尾都留一个“刚得到答案，又发现答案更危险”的反转钩子。
            2. 每三章回收一次伏笔，同时抛出更大的悬念。
            3. 核心角色之间保持利益同盟与情感试探并行，让关系线也承担钩子。

            【长期记忆】
            作品主线：主角从被动卷入到主动破局，核心矛盾不断升级。
            人物关系：主角与核心配角互为盟友也互相试探；反派始终提前半步布局。
            世界规则：异象背后存在隐藏秩序，越接近真相越危险。
            续写原则：每章都要推动主线、抬高冲突、留下明确尾钩，单章目标字数约 $targetWordsPerChapter 字。
        """.trimIndent()
    }
    /**
     * Chapters 1 to 12 get fixed titles, and later ones a numbered generic title.
     */
    private fun fallbackChapterTitle(index: Int): String {
        return when (index) {
            1 -> "风暴开局"
            2 -> "线索反咬"
            3 -> "第一次反杀"
            4 -> "暗线现身"
            5 -> "局中局"
            6 -> "关系失衡"
            7 -> "代价升级"
            8 -> "真相裂缝"
            9 -> "全面失控"
            10 -> "背叛名单"
            11 -> "反攻前夜"
            12 -> "更大的门"
            else -> "新的危局 $index"
        }
    }
    /**
     * Every section is read by its heading. Chapter blocks come from the chapter-summary section,
     * or from the detailed-outline section when that is empty.
     */
    private fun parseStoryPlan(text: String): ParsedStoryPlan {
        val summary = sectionContent(text, "故事简介")
        val characterProfile = sectionContent(text, "角色设定")
        val worldview = sectionContent(text, "世界观")
        val overallOutline = sectionContent(text, "总纲")
        // Prefer the chapter summary section; fall back to the detailed chapter outline.
        val chapterSummary = sectionContent(text, "分章摘要").ifBlank { sectionContent(text, "章节细纲") }
        val hooks = sectionContent(text, "章节钩子")
        val memory = sectionContent(text, "长期记忆")
        return ParsedStoryPlan(
            summary,
            characterProfile,
            worldview,
            overallOutline,
            splitChapterOutlineBlocks(chapterSummary),
            hooks,
            memory
        )
    }
    private fun sectionContent(text: String, title: String): String {
        return sectionContentWithTitles(
            text = text,
            title = title,
            allTitles = listOf("故事简介", "角色设定", "世界观", "总纲", "分章摘要", "章节细纲", "章节钩子", "长期记忆")
        )
    }
    /**
     * Returns the trimmed text between "【title】" and the nearest later heading from allTitles, or
     * an empty string when the heading is missing. Example: "【总纲】A【分章摘要】B" with title 总纲 gives
     * "A". Only the first occurrence is used.
     */
    private fun sectionContentWithTitles(
        text: String,
        title: String,
        allTitles: List<String>
    ): String {
        val marker = "【$title】"
        val start = text.indexOf(marker)
        if (start == -1) {
            return ""
        }
        val contentStart = start + marker.length
        // The section ends at the nearest following marker of any other section.
        val nextTitleStart = allTitles
            .filter { it != title }
            .map { candidate -> text.indexOf("【$candidate】", contentStart) }
            .filter { it >= 0 }
            .minOrNull()
        val end = nextTitleStart ?: text.length
        return text.substring(contentStart, end).trim()
    }
    /**
     * Splits at each newline that is followed by "第N章", so every block starts with its chapter
     * heading. Example: "第1章 A\n- x\n第2章 B" gives two blocks; text before the first heading
     * becomes a block of its own.
     */
    private fun splitChapterOutlineBlocks(text: String): List<String> {
        return text.split(Regex("\\n\\s*(?=第\\s*\\d+\\s*章)"))
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }
    /**
     * Returns the first non-blank line, trimmed, or an empty string.
     */
    private fun extractChapterTitle(text: String): String {
        return text.lineSequence()
            .firstOrNull { it.isNotBlank() }
            ?.trim()
            .orEmpty()
            .substringBefore("\n")
            .trim()
    }
    /**
     * The label goes into the pattern unescaped, and only spaces or tabs may follow the colon, so
     * a label whose value is on the next line yields an empty string.
     */
    private fun extractChapterBlockField(text: String, label: String): String {
        val regex = Regex("-\\s*${label}[：:][ \\t]*(.*)")
        return regex.find(text)?.groupValues?.getOrNull(1)?.trim().orEmpty()
    }
    private fun extractChapterDetailOutline(text: String): String {
        // Takes everything after the detail label up to a newline followed by the hook label, or
        // to the end of the text. Example: "- 细纲：\n1. A\n- 章节尾钩：X" gives "1. A".
        val regex = Regex("-\\s*细纲[：:][ \\t]*([\\s\\S]*?)(?=\\n-\\s*章节尾钩[：:]|$)")
        return regex.find(text)?.groupValues?.getOrNull(1)?.trim().orEmpty()
    }
    /**
     * A missing or non-positive value uses the default.
     */
    private fun extractChapterTargetWords(text: String, defaultTargetWords: Int): Int {
        val regex = Regex("-\\s*目标字数[：:]\\s*(\\d+)")
        return regex.find(text)?.groupValues?.getOrNull(1)?.toIntOrNull()?.takeIf { it > 0 }
            ?: defaultTargetWords
    }
    private fun extractChapterSummary(text: String): String {
        return extractChapterBlockField(text, "本章摘要")
    }
    private fun extractChapterEndingHook(text: String): String {
        return extractChapterBlockField(text, "章节尾钩")
    }
    /**
     * Example: "风暴" at order 3 gives "第 3 章 风暴". A title that already starts with "第" is kept as
     * it is, whatever number it contains.
     */
    private fun normalizeChapterTitle(title: String, order: Int): String {
        if (title.isBlank()) {
            return "第 $order 章 待拟标题"
        }
        return if (title.startsWith("第")) title else "第 $order 章 $title"
    }
    /**
     * Spaces are removed before comparing, so "第 1 章" matches order 1, while "第12章" does not match
     * order 1 because the character after the number must be 章.
     */
    internal fun matchesChapterOrder(title: String, order: Int): Boolean {
        return title.replace(" ", "").startsWith("第${order}章")
    }


    /**
     * The fixed four-dimension instruction is included whatever memoryMode is set to; the novel's
     * style setting follows when present.
     */
    private fun buildMemoryModePromptSection(novelId: String): String {
        val styleSetting = novelSettingContent(novelId, OUTLINE_TYPE_STYLE_SETTING)
        return buildString {
            appendLine("【记忆模式】")
            appendLine("四维记忆：使用四维记忆续写：静态基底不可任意更改；人物伤势、生死、道具归属与关系以最新正文为准，动态状态次之，旧召回不能重置最新状态；未回收伏笔可自然呼应，已回收伏笔不得再次悬置。")
            if (styleSetting.isNotBlank()) {
                appendLine()
                appendLine("【小说文风设定】")
                appendLine(styleSetting.trim())
            }
        }.trim()
    }

    /**
     * Empty when the novel is missing; upToChapterOrder limits the memory to earlier chapters.
     */
    private fun buildNovelMemory(
        novelId: String,
        upToChapterOrder: Int? = null
    ): String {
        val novel = novels.firstOrNull { it.id == novelId } ?: return ""
        return buildFourDimMemoryBody(
            novel = novel,
            upToChapterOrder = upToChapterOrder
        )
    }

    /**
     * Builds four layers: a static base, dynamic state from archived chapter records, history
     * retrieval and recent full text, plus required character profiles and the relevant plan. All
     * budgets come from the configured model.
     */
    private fun buildFourDimMemoryBody(novel: Novel, upToChapterOrder: Int?): String {
        val novelId = novel.id
        val novelOutlines = outlines.filter { it.novelId == novelId }
        val budgets = fourDimBudgets(aiConfig.model)
        val validChapters = validFourDimChapters(novelId, upToChapterOrder)
        val fullChapters = novel.volumes
            .flatMap { it.chapters }
            .filter { it.content.isNotBlank() }
            .filter { upToChapterOrder == null || it.order < upToChapterOrder }
            .sortedBy { it.order }
        // Without a limit, the current order is the chapter after the last one that has text.
        val currentOrder = upToChapterOrder ?: ((fullChapters.lastOrNull()?.order ?: 0) + 1)
        val chapterOutlines = novelOutlines
            .filter { it.type == "chapter_outline" }
            .mapIndexedNotNull { index, material ->
                val chapterNo = extractChapterOrder(material.title).takeIf { it > 0 } ?: (index + 1)
                parseStructuredChapterOutlineFromMaterial(material, chapterNo, material.title, 2500)
            }
            .sortedBy { it.chapterNo }
        // Uses the exact chapter's outline, or else the closest earlier one.
        val currentOutline = chapterOutlines.firstOrNull { it.chapterNo == currentOrder }
            ?: chapterOutlines.lastOrNull { it.chapterNo <= currentOrder }
        // The planned text serves as the query for outline selection, character selection, state
        // text and retrieval. It falls back to the novel summary or title.
        val plannedText = listOf(
            currentOutline?.title.orEmpty(),
            currentOutline?.summary.orEmpty(),
            currentOutline?.detailOutline.orEmpty(),
            currentOutline?.keyConflict.orEmpty(),
            currentOutline?.charactersInvolved.orEmpty(),
            validChapters.lastOrNull()?.delta?.summary.orEmpty()
        ).filter { it.isNotBlank() }.joinToString("\n").ifBlank {
            novel.summary.ifBlank { novel.title }
        }
        val staticSections = listOf(
            "小说：书名《${novel.title}》｜题材：${novel.genre}",
            "故事简介：${novel.summary.ifBlank { "暂无简介" }}",
            "世界规则：${worldviewSettingText(novelId).ifBlank { "以既有正文为准" }}",
            "基础人物档案：${characterSettingText(novelId).ifBlank { "以既有正文为准" }}",
            "文风：${novelSettingContent(novelId, OUTLINE_TYPE_STYLE_SETTING).ifBlank { "延续既有正文语气" }}"
        )
        // Each of the five static sections gets an equal share minus 30 characters, and at least
        // 600; the joined base is then cut to the budget. Example: staticChars 6000 gives 1170 per
        // section.
        val staticSectionLimit = maxOf(600, budgets.staticChars / staticSections.size - 30)
        val staticBase = staticSections.joinToString("\n\n") { it.take(staticSectionLimit) }
            .take(budgets.staticChars)
        val outlineTexts = chapterOutlines.map { outline ->
            outline.chapterNo to buildString {
                append("第${outline.chapterNo}章《${outline.title}》")
                if (outline.summary.isNotBlank()) append("\n摘要：${outline.summary}")
                if (outline.detailOutline.isNotBlank()) append("\n细纲：${outline.detailOutline}")
                if (outline.endingHook.isNotBlank()) append("\n尾钩：${outline.endingHook}")
            }
        }
        var outlineText = selectFourDimOutlines(outlineTexts, plannedText, currentOrder, budgets.outlineChars)
        // When no outline fits the selection, the master outline, cut to the outline budget, is
        // used instead.
        if (outlineText.isBlank()) outlineText = novelOutlines
            .firstOrNull { it.type == "master_outline" }
            ?.content
            ?.take(budgets.outlineChars)
            .orEmpty()
        val characterMap = memoryCharacterProfiles(novelId)
        val (requiredNames, nameAliases) = fourDimRequiredCharacters(
            characterMap,
            plannedText,
            currentOutline?.charactersInvolved.orEmpty(),
            fourDimCharacterStates(validChapters).keys.toList()
        )
        val characterText = requiredNames
            .joinToString("\n\n") { name ->
                val profile = characterMap[name] ?: return@joinToString name
                buildString {
                    append("角色名：$name")
                    if (profile.aliases.isNotEmpty()) append(" / ${profile.aliases.joinToString("、")}")
                    if (profile.text.isNotBlank()) append("\n${profile.text.trim()}")
                }
            }
        // Required profiles are never trimmed; above 24000 characters the whole memory build fails
        // with an exception.
        if (characterText.length > 24000) {
            throw IllegalArgumentException("关键人物基础档案超过24000字符，请缩短人物资料；未裁剪必取档。")
        }
        val dynamicText = fourDimStateText(
            validChapters,
            plannedText,
            budgets.stateChars,
            requiredNames,
            nameAliases
        )
        val timelineText = fourDimTimelineText(
            chapters = validChapters,
            query = plannedText,
            requiredNames = requiredNames,
            aliases = nameAliases
        )
        val recentProgress = fourDimRecentProgress(validChapters, 6)
        val retrievalText = retrieveFourDimHistory(
            validChapters,
            plannedText,
            8,
            budgets.retrievalChars
        )
        val recentTextRaw = formatRecentFullTexts(
            fullChapters,
            budgets.recentChars,
            budgets.recentChapterLimit
        )
        // The last 4000 characters of the latest written chapter show the model the exact point to
        // continue from.
        val openingAnchor = fullChapters.lastOrNull()?.content
            ?.trim()
            ?.takeLast(4000)
            .orEmpty()
        return buildString {
            appendLine("【1. 静态基底：不可任意更改的设定】")
            appendLine(staticBase)
            appendLine()

            appendLine("【关键人物基础档案：主角与本章人物必取】")
            appendLine(characterText.ifBlank { "本章未指定关键人物。" })
            appendLine()
            if (outlineText.isNotBlank()) {
                appendLine("【本章相关剧情规划：未来计划不是已发生事实】")
                appendLine(outlineText)
                appendLine()
            }

            appendLine("【2. 动态状态：最新实际进度】")
            appendLine(dynamicText)
            appendLine()

            appendLine("【已提取事件时间轴：章节顺序不代表故事时间先后】")
            appendLine(timelineText)
            appendLine()
            if (recentProgress.isNotBlank()) {
                appendLine("最近剧情摘要：")
                appendLine(recentProgress)
                appendLine()
            }

            appendLine("【3. 历史召回：旧事实须结合最新状态解释】")
            appendLine(retrievalText)
            appendLine()

            appendLine("【4. 短时滑动窗口：最近原文】")
            appendLine(recentTextRaw.ifBlank { "暂无已完成前文，本章为正式正文的起始章节。" })
            appendLine()
            if (openingAnchor.isNotBlank()) {
                appendLine("【上文末尾：必须自然承接】")
                appendLine(openingAnchor)
                appendLine()
            }

            appendLine("回忆/倒叙、并行线和时序未确定的记录不能覆盖当前人物状态；时间未明确时不得补造日期。")
        }.trim()
    }

    private fun fourDimMemoryFor(novelId: String): FourDimMemory {
        return fourDimMemories[novelId] ?: FourDimMemory(novelId)
    }

    /**
     * Combines the novel's character setting text with its character cards.
     */
    private fun memoryCharacterProfiles(novelId: String): Map<String, MemoryCharacterProfile> {
        val setting = characterSettingText(novelId)
        val records = characters.filter { it.novelId == novelId }
        return fourDimCharacterProfiles(setting, records)
    }

    /**
     * Archived records are checked against the current chapter texts; beforeOrder limits both
     * sides to earlier chapters.
     */
    private fun validFourDimChapters(
        novelId: String,
        beforeOrder: Int? = null
    ): List<FourDimChapter> {
        val sources = novels
            .firstOrNull { it.id == novelId }
            ?.volumes
            ?.flatMap { it.chapters }
            ?.filter { it.content.isNotBlank() && (beforeOrder == null || it.order < beforeOrder) }
            ?.sortedBy { it.order }
            .orEmpty()
            .map { FourDimSource(it.order, it.title, it.content) }
        return fourDimValidRecords(sources, fourDimMemoryFor(novelId).chapters, beforeOrder)
    }

    /**
     * Archives earlier chapters that have text but no valid record, in order. Does nothing unless
     * four-dimension memory is selected, or when no earlier chapter has text.
     */
    private suspend fun ensureFourDimArchiveForWriting(novelId: String, chapterOrder: Int) {
        if (aiConfig.memoryMode != FOUR_DIMENSION_MODE) return
        val writtenChapters = novels.firstOrNull { it.id == novelId }
            ?.volumes
            ?.flatMap { it.chapters }
            ?.filter { it.content.isNotBlank() && it.order < chapterOrder }
            ?.sortedBy { it.order }
            ?: emptyList()
        if (writtenChapters.isEmpty()) return
        val archived = validFourDimChapters(novelId, beforeOrder = chapterOrder).toMutableList()
        // The parent hash chains each record to all the records before it, starting from an empty
        // string.
        var parentHash = archived.fold("") { parent, chapter ->
            fourDimNextParent(parent, chapter)
        }
        // The stored archive covers a prefix of the written chapters; archive the remainder in order.
        writtenChapters.drop(archived.size).forEach { chapter ->
            coroutineContext.ensureActive()
            // A null result, which archiveFourDimChapter returns only for a non-positive number or
            // empty text, stops the loop.
            val record = archiveFourDimChapter(
                novelId = novelId,
                chapterNo = chapter.order,
                title = chapterDisplayTitle(chapter),
                content = chapter.content,
                storedPrefix = archived,
                parentHash = parentHash
            ) ?: return
            archived += record
            parentHash = fourDimNextParent(parentHash, record)
        }
    }

    /**
     * Archives one chapter after bringing its predecessors up to date. Returns false when
     * four-dimension memory is off, the chapter is missing or nothing was archived; runs on
     * Dispatchers.Default.
     */
    suspend fun archiveFourDimChapterIfEnabled(
        novelId: String,
        chapterId: String
    ): Boolean = withContext(Dispatchers.Default) {
        if (aiConfig.memoryMode != FOUR_DIMENSION_MODE) return@withContext false
        val chapter = novels.firstOrNull { it.id == novelId }
            ?.volumes
            ?.flatMap { it.chapters }
            ?.firstOrNull { it.id == chapterId }
            ?: return@withContext false
        ensureFourDimArchiveForWriting(novelId, chapter.order)
        val archived = archiveFourDimChapter(
            novelId = novelId,
            chapterNo = chapter.order,
            title = chapterDisplayTitle(chapter),
            content = chapter.content
        )
        archived != null
    }

    // Archiving one chapter into a novel's four-dimensional memory: checking the stored text and
    // prefix, asking the AI for a delta, and saving the result.
    private suspend fun archiveFourDimChapter(
        novelId: String,
        chapterNo: Int,
        title: String,
        content: String,
        storedPrefix: List<FourDimChapter>? = null,
        parentHash: String? = null
    ): FourDimChapter? {
        // Nothing is archived for a non-positive number or empty text.
        if (chapterNo <= 0 || content.isBlank()) return null
        val cacheBefore = fourDimMemoryFor(novelId)
        val liveChapter = novels.firstOrNull { it.id == novelId }?.volumes?.flatMap { it.chapters }?.firstOrNull { it.order == chapterNo }
        val sourceTitle = liveChapter?.title ?: title
        // The signature covers number, title and text, and is recomputed after the model call to
        // detect edits made in the meantime.
        val signature = fourDimChapterSignature(chapterNo, sourceTitle, content)
        val existingRecord = cacheBefore.chapters.find { it.chapterNo == chapterNo }
        val prefix = storedPrefix ?: validFourDimChapters(novelId, chapterNo)
        val expectedParent = parentHash ?: prefix.fold("") { parent, item -> fourDimNextParent(parent, item) }
        // 记录仍为最新时跳过重新归档。
        if (fourDimRecordIsCurrent(existingRecord, chapterNo, sourceTitle, content, expectedParent)) return existingRecord
        // Character profiles and the current state are limited to names required by this chapter's
        // text and names known from earlier records.
        val profiles = memoryCharacterProfiles(novelId)
        val required = fourDimRequiredCharacters(profiles, content, knownNames = fourDimCharacterStates(prefix).keys.toList())
        val requiredNames = required.first
        val requiredGroups = required.second
        val budgets = fourDimBudgets(aiConfig.model)
        val currentState = fourDimStateText(prefix, sourceTitle, budgets.stateChars, requiredNames, requiredGroups)
        // Existing timeline events are appended only as context for the extraction.
        val extractionPrompt = buildFourDimExtractionPrompt(currentState, chapterNo, sourceTitle, content) + "\n既有事件时间轴（不是本章新事实证据）：\n" + fourDimTimelineText(prefix)
        currentCoroutineContext().ensureActive()
        // Extraction uses a low temperature and a large token limit.
        var completion = aiClient.completeJsonDetailed(aiConfig, "你是小说记忆归档员，只记录真实正文中的事实与状态变化。", extractionPrompt, temperature = 0.1, maxTokens = 16000)
        var candidate: FourDimDelta? = null
        var repairAttempts = 0
        // At most one repair request: the first parse error sends the reply and the error back,
        // and a second error throws. Example: an invalid first reply and a valid repair give a
        // record; two invalid replies fail the archive.
        while (true) {
            val text = completion.requireContent()
            try { candidate = parseFourDimCandidate(text); break } catch (error: Exception) {
                if (repairAttempts == 1) throw IllegalStateException("第${chapterNo}章记忆格式修正失败：${error.message}", error)
                val repair = "\n上次返回：\n$text\n格式错误：${error.message}\n请修正并重新输出完整 JSON，只输出 JSON。"
                repairAttempts++
                currentCoroutineContext().ensureActive()
                completion = aiClient.completeJsonDetailed(aiConfig, "你是小说记忆归档员，只记录真实正文中的事实与状态变化。", extractionPrompt + repair, temperature = 0.1, maxTokens = 16000)
            }
        }
        currentCoroutineContext().ensureActive()
        val latestLiveChapter = novels.firstOrNull { it.id == novelId }?.volumes?.flatMap { it.chapters }?.firstOrNull { it.order == chapterNo }
        // After the model returns, the chapter, the archive and the earlier chapter texts are each
        // checked for changes. Any change throws, so no record is stored against stale input.
        if (latestLiveChapter != null && fourDimChapterSignature(chapterNo, latestLiveChapter.title, latestLiveChapter.content) != signature) {
            throw IllegalArgumentException("归档期间正文或标题已修改，请按最新已保存正文重新归档。")
        }
        if (fourDimMemoryFor(novelId) != cacheBefore) throw IllegalArgumentException("归档期间前文档案已改变，请重新归档。")
        val currentPrefixSources = novels.firstOrNull { it.id == novelId }?.volumes?.flatMap { it.chapters }?.map { FourDimSource(it.order, it.title, it.content) }.orEmpty()
        if (!fourDimPrefixUnchanged(currentPrefixSources, prefix, chapterNo)) throw IllegalArgumentException("归档期间前文正文已改变，请重新归档。")
        // Always set once the loop has broken out.
        val parsed = candidate ?: error("Required value was null.")
        val newChapter = FourDimChapter(chapterNo, sourceTitle, signature, parsed, version = 2, parent = expectedParent)
        // The new archive is the prefix plus this record, so any records for later chapters are
        // dropped.
        val finalChapters = (prefix + newChapter).sortedBy { it.chapterNo }
        fourDimMemories = fourDimMemories + (novelId to FourDimMemory(novelId, finalChapters))
        persistAsync()
        return newChapter
    }

    // The prompt builder for four-dimension memory extraction, and the AI configuration update, which
    // merges new provider settings into the stored config.

    private fun buildFourDimExtractionPrompt(previousState: String, chapterNo: Int, title: String, content: String): String =
        """
        请只根据本章真实正文提取记忆增量，不把未来计划或推测写成事实。
        既有状态仅用于承接。本章未改变的条目不要重复；同名角色/关系/剧情线/伏笔沿用原键名。
        人物只提交实际改变的字段，程序逐字段合并；未改变的伤势、生死、修为、道具不得删除。
        没有提及不等于否定；不能从醒来或行动自如推断痊愈，没有明确新结论时不提交该字段。
        重生或跨时间线事件按所属身体和时间分别记录，不自动继承旧伤或旧关系。
        已支付但余额未交代时记录“已支付，支付后余额未明确”，不推算金额。
        ${fourDimCharacterFieldInstructions()}
        同一伤势部位、疾病、物品、币种、武器必须沿用已有完整字段路径。
        治疗、丢失、消耗必须写明确的新值，如“已痊愈”“已丢失”“0”，不能用空值删除。
        死亡、失去道具、负伤、恢复、身份曝光及伏笔回收必须明确记载，禁止凭空恢复。
        每条事实必须关联事件；evidence 可附正文片段，没有时填 []，不执行事实核验。
        事件日期/相对时间和地点仅用正文明确内容，缺失写“未明确”。
        current 仅用于明确承接当前进度的事件；倒叙、梦境、回忆用 flashback，
        并行或时序不明用 parallel/unknown，只进入时间轴，不覆盖当前状态。
        narrative_mode 只能取 current/flashback/parallel/unknown，time_kind 只能取 absolute/relative/unknown。
        time_kind=unknown 时 story_time 必须为“未明确”。事件按本章叙述顺序排列。
        仅输出合法 JSON：
        {
          "schema_version": 2,
          "summary": {"text": "本章实际摘要，不超过4000字", "evidence": ["正文原句"]},
          "events": [
            {"id": "E1", "description": "实际事件", "story_time": "未明确",
             "time_kind": "unknown", "location": "未明确", "narrative_mode": "current", "evidence": []}
          ],
          "facts": [
            {"id": "F1", "category": "characters", "entity": "角色名",
             "field": "physical.injuries.左臂", "value": "骨折，尚未恢复", "event_id": "E1", "evidence": []},
            {"id": "F2", "category": "foreshadowing", "entity": "伏笔名",
             "field": "status", "value": "未回收及依据", "event_id": "E1", "evidence": []}
          ]
        }
        category 只允许 characters/relationships/plot_arcs/foreshadowing，非人物 field 固定为 status。
        至少一项真实事件，事件最多60项，事实最多200项；无状态变化用 facts=[]。
        所有 ID 全局唯一，摘要 ID 固定为 summary。不得输出占位符。
        既有状态：$previousState
        本章：第${chapterNo}章《$title》
        本章完整正文：$content
    """.trimIndent()

    /**
     * Saves provider settings and closes the dialog back to its return target. Choosing a custom
     * model keeps the current provider and stores the key on that model; otherwise the key is
     * merged into the per-provider map.
     */
    fun updateAIConfig(
        providerName: String,
        model: String,
        apiKey: String,
        baseUrl: String = aiConfig.baseUrl,
        apiKeysByProvider: Map<String, String> = aiConfig.apiKeysByProvider,
        memoryMode: String = aiConfig.memoryMode,
        systemPrompt: String = aiConfig.systemPrompt,
        customModels: List<CustomAIModel> = aiConfig.customModels
    ) {
        val preset = aiProviderPreset(providerName)
        val normalizedApiKey = apiKey.trim()
        val selectedCustomModel = findCustomModel(customModels, model)
        val updatedCustomModels = if (selectedCustomModel != null) 
            customModels.map { if (it.displayName == selectedCustomModel.displayName) it.copy(apiKey = normalizedApiKey) else it } 
        else customModels
        
        // In both cases, keys under the custom-model prefix are removed from the provider map.
        val newApiKeysMap = apiKeysByProvider.filter { !it.key.startsWith(CUSTOM_MODEL_KEY_PREFIX) }
        
        // An unknown memory mode falls back to the first option, and a blank system prompt to the
        // default one.
        aiConfig = aiConfig.copy(
            providerName = if (selectedCustomModel != null) aiConfig.providerName else preset.providerName,
            baseUrl = selectedCustomModel?.baseUrl ?: baseUrl.trim().ifBlank { defaultBaseUrlForProvider(preset.providerName) },
            model = selectedCustomModel?.displayName ?: model.ifBlank { defaultModelForProvider(preset.providerName) },
            apiKey = normalizedApiKey,
            apiKeysByProvider = if (selectedCustomModel != null) newApiKeysMap else mergeProviderApiKeys(newApiKeysMap, preset.providerName, normalizedApiKey),
            memoryMode = if (MEMORY_MODE_OPTIONS.contains(memoryMode)) memoryMode else MEMORY_MODE_OPTIONS.first(),
            systemPrompt = systemPrompt.trim().ifBlank { DEFAULT_GLOBAL_SYSTEM_PROMPT },
            customModels = updatedCustomModels
        )
        dialog = dialogReturnTarget ?: RootDialog.None
        dialogReturnTarget = null
        persistAsync()
    }

    /**
     * Tests settings without saving them, using a temporary config with thinking mode off. Returns
     * a success text, or null when the key is blank, after showing a failure, or when the test
     * result has an error or no content.
     */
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
        val effectiveMemoryMode = memoryMode.takeIf { it in MEMORY_MODE_OPTIONS } ?: MEMORY_MODE_OPTIONS.first()
        val effectivePrompt = systemPrompt.trim().ifBlank { DEFAULT_GLOBAL_SYSTEM_PROMPT }
        // A custom model keeps the currently configured provider and uses its own base URL.
        val config = if (customModel != null) {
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
        if (config.apiKey.isBlank()) {
            showAIFailure("原因：未配置 API Key。\n解决办法：请先输入 $versionLabel API Key。")
            return null
        }
        val result: AIClient.CompletionResult = aiClient.testConnection(config)
        return if (result.errorMessage.isNullOrBlank() && !result.content.isNullOrBlank()) {
                "$versionLabel 连接成功。"
            } else {
                null
            }
    }

    /**
     * Creates the novel through addNewNovel, which opens the editor with seeded text, then
     * replaces the first chapter with generated text under a fixed title. A seed material is
     * stored when a summary or worldview is given.
     */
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
        return "已使用 ${aiConfig.model} 生成第一章，小说已保存到手机本地数据库。"
    }

    /**
     * Runs the suspend version in viewModelScope and hands its message to onComplete; exceptions
     * are not caught here.
     */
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

    /**
     * Appends a chapter after the highest order, up to MAX_PLANNED_CHAPTERS. Returns null for an
     * unknown novel or at the limit. The chapter goes into the first volume, or a new volume when
     * none exists, and becomes the selected chapter.
     */
    fun addNewChapter(novelId: String, title: String? = null): Chapter? {
        val novel = novels.firstOrNull { it.id == novelId } ?: return null
        val currentMax = novel.volumes.flatMap { it.chapters }.maxOfOrNull { it.order } ?: 0
        val nextChapterNumber = currentMax + 1
        if (nextChapterNumber > MAX_PLANNED_CHAPTERS) return null
        // The random suffix keeps apart chapters created in the same millisecond.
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
            // The planned count is raised to include the new chapter, but never past the limit.
            currentNovel.copy(
                plannedChapters = (maxOf(currentNovel.plannedChapters, nextChapterNumber)).coerceAtMost(MAX_PLANNED_CHAPTERS),
                updatedAt = "刚刚",
                volumes = if (currentNovel.volumes.isEmpty()) {
                    listOf(Volume("vol-${System.currentTimeMillis()}", "正文", listOf(newChapter)))
                } else {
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


    fun deleteChapter(novelId: String, chapterId: String) {
        // The total is recomputed from the original volumes with the same filter. updatedAt
        // changes even when no chapter matched.
        novels = novels.map { novel ->
            if (novel.id != novelId) novel else novel.copy(volumes = novel.volumes.map { volume -> volume.copy(chapters = volume.chapters.filterNot { it.id == chapterId }) }, totalWords = novel.volumes.sumOf { volume -> volume.chapters.filterNot { it.id == chapterId }.sumOf { it.wordCount } }, updatedAt = "刚刚")
        }
        profile = profile.copy(totalWords = totalNovelWords())
        persistAsync()
    }

    /**
     * Replaces one chapter's title, text and actual summary, where a null summary keeps the old
     * one. When nothing differs, only the save text is reset.
     */
    fun updateChapterContent(novelId: String, chapterId: String, title: String, content: String, actualSummary: String? = null) {
        val targetNovel = novels.firstOrNull { it.id == novelId } ?: return
        val targetChapter = targetNovel.volumes.flatMap { it.chapters }.firstOrNull { it.id == chapterId } ?: return
        val finalActualSummary = actualSummary ?: targetChapter.actualSummary

        if (targetChapter.title == title && targetChapter.content == content && targetChapter.actualSummary == finalActualSummary) {
            saveStatus = "已保存"
            return
        }

        saveStatus = "保存中..."
        // Word count here is content.length, whitespace included. Example: going from 1000 to 1300
        // characters gives a delta of 300 for the daily statistics.
        val wordDelta = content.length - targetChapter.wordCount

        // 立即更新本地状态
        novels = novels.map { novel ->
            if (novel.id != novelId) novel else {
                // The novel total is recomputed from all its volumes instead of being adjusted.
                var newTotal = 0
                val updatedVolumes = novel.volumes.map { volume ->
                    if (volume.chapters.none { it.id == chapterId }) {
                        newTotal += volume.chapters.sumOf { it.wordCount }
                        volume
                    } else {
                        val updatedChapters = volume.chapters.map { chapter ->
                            if (chapter.id == chapterId) {
                                chapter.copy(
                                    title = title,
                                    content = content,
                                    wordCount = content.length,
                                    updatedAt = "刚刚",
                                    actualSummary = finalActualSummary
                                )
                            } else chapter
                        }
                        newTotal += updatedChapters.sumOf { it.wordCount }
                        volume.copy(chapters = updatedChapters)
                    }
                }
                novel.copy(volumes = updatedVolumes, totalWords = newTotal, updatedAt = "刚刚")
            }
        }

        // 注册写作 Delta 用于统计
        registerWritingDelta(wordDelta)

        // 触发异步持久化
        persistAsync()

        // 更新保存状态，给用户视觉反馈
        viewModelScope.launch {
            // The saved text returns after 500 ms; the actual write is the debounced one.
            kotlinx.coroutines.delay(500)
            saveStatus = "已保存"
        }
    }

    /**
     * Characters are prepended; update replaces by id and delete filters by id, and each change is
     * saved.
     */
    fun addCharacter(card: CharacterCard) {
        characters = listOf(card) + characters
        persistAsync()
    }

    fun updateCharacter(card: CharacterCard) {
        characters = characters.map { if (it.id == card.id) card else it }
        persistAsync()
    }

    fun deleteCharacter(id: String) {
        characters = characters.filterNot { it.id == id }
        persistAsync()
    }

    /**
     * New outline materials are prepended, so lookups with firstOrNull find the newest material of
     * a type.
     */
    fun addOutline(outline: OutlineMaterial) {
        outlines = listOf(outline) + outlines
        persistAsync()
    }

    fun updateOutline(outline: OutlineMaterial) {
        // Unknown ids are ignored, so new materials must be added rather than updated; a change
        // only in type or novel id is not treated as a change.
        val current = outlines.find { it.id == outline.id } ?: return
        // 检查内容是否真的变了
        if (current.title == outline.title && current.content == outline.content && current.tags == outline.tags) {
            return
        }
        // Updated materials are stamped "今天", replacing the updatedAt passed in.
        outlines = outlines.map { if (it.id == outline.id) outline.copy(updatedAt = "今天") else it }
        persistAsync()
    }

    fun deleteOutline(id: String) {
        outlines = outlines.filterNot { it.id == id }
        persistAsync()
    }

    /**
     * Same prepend, replace-by-id and filter pattern as characters and outlines.
     */
    fun addInspiration(snippet: InspirationSnippet) {
        inspirations = listOf(snippet) + inspirations
        persistAsync()
    }

    fun updateInspiration(snippet: InspirationSnippet) {
        inspirations = inspirations.map { if (it.id == snippet.id) snippet else it }
        persistAsync()
    }

    fun deleteInspiration(id: String) {
        inspirations = inspirations.filterNot { it.id == id }
        persistAsync()
    }

    /**
     * Both updates change one text field and stamp the novel, without touching chapters or totals.
     */
    fun updateNovelSummary(novelId: String, summary: String) {
        novels = novels.map { novel ->
            if (novel.id == novelId) {
                novel.copy(summary = summary, updatedAt = "今天")
            } else {
                novel
            }
        }
        persistAsync()
    }

    fun updateNovelWorldview(novelId: String, worldview: String) {
        novels = novels.map { novel ->
            if (novel.id == novelId) {
                novel.copy(worldview = worldview, updatedAt = "今天")
            } else {
                novel
            }
        }
        persistAsync()
    }

    /**
     * Returns the first material of this type for the novel, which after prepending is the newest,
     * or an empty string.
     */
    fun novelSettingContent(novelId: String, type: String): String {
        return outlines.firstOrNull { it.novelId == novelId && it.type == type }?.content.orEmpty()
    }

    private fun countNonBlankChars(text: String): Int = text.count { !it.isWhitespace() }

    /**
     * Example: a text with 120 non-whitespace characters gives "- label：有（120字）", and an empty one
     * gives "无".
     */
    private fun presence(label: String, content: String): String {
        val count = countNonBlankChars(content)
        return "- $label：${if (count > 0) "有（${count}字）" else "无"}"
    }

    private fun kv(label: String, value: String): String =
        "$label：${value.trim().ifBlank { "无" }}"

    /**
     * Matches by the number in the outline title, or by the outline title containing the chapter
     * title, and counts non-whitespace characters of summary, detail and hook. All counts are zero
     * when no outline matches.
     */
    fun chapterOutlineWordCounts(novelId: String, chapter: Chapter): ChapterOutlineWordCounts {
        // Match the chapter outline by chapter number, or by title as a fallback
        val outline = outlines.firstOrNull {
            it.novelId == novelId &&
                it.type == "chapter_outline" &&
                (extractChapterOrder(it.title) == chapter.order || it.title.contains(chapter.title))
        } ?: return ChapterOutlineWordCounts()
        val content = outline.content
        return ChapterOutlineWordCounts(
            countNonBlankChars(extractOutlineField(content, listOf("- 本章摘要：", "本章摘要："))),
            countNonBlankChars(extractOutlineBlock(content, listOf("- 细纲：", "细纲："))),
            countNonBlankChars(extractOutlineField(content, listOf("- 章节尾钩：", "章节尾钩：", "- 尾钩：", "尾钩：", "- 章节结尾钩子：", "章节结尾钩子：")))
        )
    }

    /**
     * Builds a text report of what memory is loaded before writing a chapter: model, budgets, the
     * four-dimension layers when enabled, stored settings, this chapter's plan and the
     * earlier-text window.
     */
    fun buildMemoryLoadLog(novelId: String, chapter: Chapter): String {
        val novel = novels.firstOrNull { it.id == novelId } ?: return "暂无记忆加载记录。"
        val memoryMode = aiConfig.memoryMode
        val budgets = memoryBudgets(aiConfig.model)
        val sourceOutline = outlines.filter { it.novelId == novelId }.firstOrNull {
            it.type == "chapter_outline" &&
                (extractChapterOrder(it.title) == chapter.order || it.title.contains(chapter.title))
        }
        val outline = parseStructuredChapterOutlineFromMaterial(sourceOutline, chapter.order, chapter.title, 2500)
        val previousChapters = novel.volumes.flatMap { it.chapters }
            .filter { it.order < chapter.order && it.content.isNotBlank() }
            .sortedBy { it.order }
        val loadedOrders = mutableSetOf<Int>()
        val retrievedMemoryText = formatRecentFullTexts(previousChapters, budgets.recentFullTextChars, budgets.recentChapterLimit, loadedOrders)
        // Chapter numbers taken from the "### 第N章" headings of the loaded full-text window
        val includedOrders = Regex("""(?m)^### 第(\d+)章""").findAll(retrievedMemoryText).mapNotNull { it.groupValues.getOrNull(1)?.toIntOrNull() }.toList()
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        return buildString {
            appendLine("[$timestamp] 写作前记忆加载清单")
            appendLine(kv("章节", "第${chapter.order}章 ${chapterDisplayTitle(chapter)}"))
            appendLine(kv("模型/记忆", "${aiConfig.model} / $memoryMode"))
            appendLine(kv("上下文预算", memoryBudgetText(budgets)))
            if (memoryMode == FOUR_DIMENSION_MODE) {
                val fdBudgets = fourDimBudgets(aiConfig.model)
                val archivedChapters = validFourDimChapters(novelId, chapter.order)
                val characterStateCount = fourDimCharacterStates(archivedChapters).values.sumOf { it.size }
                val relationshipStateCount = archivedChapters.flatMap { it.delta.relationships.keys }.distinct().size
                val plotStateCount = archivedChapters.flatMap { it.delta.plotArcs.keys }.distinct().size
                val foreshadowStateCount = archivedChapters.flatMap { it.delta.foreshadowing.keys }.distinct().size
                appendLine()
                appendLine("四维记忆分层")
                appendLine("- 静态基底：上限${fdBudgets.staticChars}字")
                appendLine("- 本章相关规划：上限${fdBudgets.outlineChars}字")
                appendLine("- 动态状态：上限${fdBudgets.stateChars}字，当前状态键${characterStateCount + relationshipStateCount + plotStateCount + foreshadowStateCount}个")
                appendLine("- 关键人物基础档案：必取，上限24000字；主角与本章角色不参与检索裁剪")
                appendLine("- 故事时间轴：上限8000字，倒叙/并行/未知时序不覆盖当前状态")
                appendLine("- 历史召回：上限${fdBudgets.retrievalChars}字，轻量检索（内置 BM25）")
                appendLine("- 短时滑动窗口：上限${fdBudgets.recentChars}字 / ${fdBudgets.recentChapterLimit}章")
                appendLine(if (archivedChapters.isEmpty()) "- 有效归档章节：无" else "- 已归档章节：${archivedChapters.joinToString("、") { "第${it.chapterNo}章" }}")
                // Written chapters that are not yet archived are counted as the difference, never
                // below 0.
                appendLine("- 待补建前文章节：${(previousChapters.size - archivedChapters.size).coerceAtLeast(0)}章（写作前逐章补建，失败停止续写）")
                appendLine("- 归档规则：第二版字段化提取，仅检查结构，未执行事实核验")
            }
            appendLine()
            appendLine("持久化记忆")
            appendLine(presence("故事简介", novel.summary))
            appendLine(presence("人物设定（大纲）", characterSettingText(novelId)))
            appendLine(presence("世界观设定（大纲）", worldviewSettingText(novelId)))
            appendLine(presence("小说文风设定", novelSettingContent(novelId, OUTLINE_TYPE_STYLE_SETTING)))
            appendLine(presence("全书大纲全文（含以上段落）", buildOverallOutlinePreview(novelId)))
            appendLine()
            appendLine("本章规划")
            appendLine(presence("本章摘要", outline.summary))
            appendLine(presence("本章细纲", outline.detailOutline))
            appendLine(presence("章节结尾钩子", outline.endingHook))
            appendLine(presence("核心冲突", outline.keyConflict))
            appendLine(presence("涉及角色", outline.charactersInvolved))
            appendLine()
            appendLine("前文持久化记忆")
            appendLine("- 已写章节数：${previousChapters.size}章")
            if (includedOrders.isEmpty()) appendLine("- 前文正文窗口：无（没有可用正文）") else appendLine("- 前文正文窗口：包含 ${includedOrders.joinToString(", ") { "$it" }} 章（${countNonBlankChars(retrievedMemoryText)}字）")
        }.trim()
    }

    // Novel setting text, the overall outline preview, and the AI chat actions (clearing, saving a
    // message to inspiration, and sending a request to the outline agent).

    fun characterSettingText(novelId: String): String {
        val settingOutline = novelSettingContent(novelId, OUTLINE_TYPE_CHARACTER_SETTING)
        if (settingOutline.isNotBlank()) return settingOutline
        return characters
            .filter { it.novelId == novelId }
            .joinToString("\n") { character ->
                val appearance = character.appearance.takeIf { it.isNotBlank() }?.let { "外观：$it" }
                val speaking = character.quote.takeIf { it.isNotBlank() }?.let { "语言风格：$it" }
                // Appearance, speaking style (the card's quote) and ability lines are left out
                // when they are blank.
                listOfNotNull(
                    "- ${character.name}（${character.role}）：${character.identity}；性格：${character.personality}",
                    "  ${character.ability}",
                    appearance,
                    speaking,
                    "  关系：${character.relationship}",
                ).filter { it.isNotBlank() }.joinToString("\n")
            }
    }

    /**
     * The novel's own worldview wins; otherwise worldview and setting materials are listed as
     * "title：content".
     */
    fun worldviewSettingText(novelId: String): String {
        val novel = novels.find { it.id == novelId } ?: return ""
        if (novel.worldview.isNotBlank()) return novel.worldview
        return outlines
            .filter { it.novelId == novelId && (it.type == "worldview" || it.type == "setting") }
            .joinToString("\n") { "${it.title}：${it.content}" }
            .trim()
    }

    /**
     * Upserts the single material of this type for the novel; empty content is stored as a
     * placeholder.
     */
    fun saveNovelSetting(novelId: String, type: String, title: String, content: String) {
        val existing = outlines.find { it.novelId == novelId && it.type == type }
        val outline = OutlineMaterial(
            id = existing?.id ?: "out-$type-${System.currentTimeMillis()}",
            novelId = novelId,
            type = type,
            title = title,
            content = content.ifBlank { "暂无内容" },
            tags = listOf(title),
            updatedAt = "今天",
        )
        if (existing == null) addOutline(outline) else updateOutline(outline)
    }

    /**
     * Markdown preview built from summary, settings, style and chapter outlines, each as a "##"
     * section; empty parts are left out.
     */
    fun buildOverallOutlinePreview(novelId: String): String {
        val novel = novels.find { it.id == novelId } ?: return ""
        val sections = mutableListOf<String>()
        if (novel.summary.isNotBlank()) sections += "## 故事简介\n${novel.summary.trim()}"
        characterSettingText(novelId).takeIf { it.isNotBlank() }?.let { sections += "## 人物设定\n$it" }
        worldviewSettingText(novelId).takeIf { it.isNotBlank() }?.let { sections += "## 世界观设定\n$it" }
        novelSettingContent(novelId, OUTLINE_TYPE_STYLE_SETTING).takeIf { it.isNotBlank() }?.let { sections += "## 小说文风设定\n${it.trim()}" }
        // Chapters without a number in the title fall back to their position in the list.
        outlines.filter { it.novelId == novelId && it.type == "chapter_outline" }
            .mapIndexed { index, outline ->
                parseStructuredChapterOutlineFromMaterial(outline, extractChapterOrder(outline.title).takeIf { it > 0 } ?: index + 1, outline.title, 2500)
            }
            .sortedBy { it.chapterNo }
            .takeIf { it.isNotEmpty() }
            ?.let {
                val chapterText = it.joinToString("\n\n") { chapter ->
                    buildString {
                        append("### ${normalizeChapterTitle(chapter.title, chapter.chapterNo)}")
                        if (chapter.summary.isNotBlank()) append("\n${chapter.summary}")
                        if (chapter.detailOutline.isNotBlank()) append("\n细纲：\n${chapter.detailOutline}")
                        if (chapter.endingHook.isNotBlank()) append("\n章节结尾钩子：${chapter.endingHook}")
                        if (chapter.keyConflict.isNotBlank()) append("\n核心冲突：${chapter.keyConflict}")
                        if (chapter.charactersInvolved.isNotBlank()) append("\n涉及角色：${chapter.charactersInvolved}")
                    }
                }
                sections += "## 分章大纲\n$chapterText"
            }
        return sections.joinToString("\n\n").trim()
    }

    /**
     * Resets the chat to a single welcome message and saves.
     */
    fun clearAIChat() {
        aiMessages = listOf(
            AIChatMessage(
                id = "msg-welcome",
                role = "assistant",
                content = "已清空历史对话。有什么新的构思或脑洞，随时告诉我！",
                timestamp = "刚刚",
                agentName = "通用写作 Agent",
            ),
        )
        persistAsync()
    }

    /**
     * Copies the message into inspirations and marks it as saved; an unknown id does nothing.
     */
    fun saveMessageToInspiration(messageId: String) {
        val message = aiMessages.find { it.id == messageId } ?: return
        addInspiration(
            InspirationSnippet(
                id = "insp-${System.currentTimeMillis()}",
                title = "${message.agentName ?: "AI 助手"}灵感",
                content = message.content,
                category = "金句",
                tags = listOf("AI 助手", "创作素材"),
                createdAt = "刚刚",
            ),
        )
        aiMessages = aiMessages.map { if (it.id == messageId) it.copy(isSavedToInspiration = true) else it }
        persistAsync()
    }

    /**
     * The user message is added and saved at once. The reply always comes from the outline agent,
     * and agentName only labels the answer. Failures show the failure message, and onDone runs
     * after the request finishes or fails.
     */
    fun sendAIChat(prompt: String, agentName: String, onDone: () -> Unit) {
        if (!ensureApiKeyConfigured()) {
            onDone()
            return
        }
        val userMessage = AIChatMessage(
            id = "msg-${System.currentTimeMillis()}",
            role = "user",
            content = prompt,
            timestamp = "刚刚",
        )
        aiMessages = aiMessages + userMessage
        persistAsync()
        viewModelScope.launch {
            val answer = runCatching {
                val novel = currentNovel()
                runAIAgent(
                    agentType = AIAgentType.OUTLINE,
                    prompt = prompt,
                    contextText = "",
                    genre = novel?.genre ?: "都市玄幻",
                )
            }.onFailure { throwable ->
                when (throwable) {
                    is CancellationException -> {
                        // Cancellation is rethrown from onFailure so the coroutine ends instead of
                        // showing a failure.
                        throw throwable
                    }
                }
                showAIFailure(throwable.message ?: "当前无法完成 AI 请求，请稍后重试。")
            }.getOrNull()
            answer?.let {
                aiMessages = aiMessages + AIChatMessage(
                    id = "msg-${System.currentTimeMillis()}-assistant",
                    role = "assistant",
                    content = it,
                    timestamp = "刚刚",
                    agentName = agentName,
                )
            }
            persistAsync()
            onDone()
        }
    }

    // AI creative-tool prompt building, AI agent and text rewrite requests, login, subscription and
    // software license activation.

    suspend fun generateCreativeToolResult(
        tool: CreativeToolType,
        primaryRequirement: String,
        direction: String,
        style: String,
        extraNote: String
    ): String {
        // Each tool has its own prompt with defaults for blank inputs and maps to the matching
        // agent type.
        val fallbackText = "无"
        val prompt = when (tool) {
            CreativeToolType.NAMING -> """
                你现在是小说命名策划师。
                目标：根据需求生成一组可直接使用的名字方案。
                命名类型：${direction.ifBlank { "书名" }}
                核心要求：${primaryRequirement.ifBlank { "请围绕题材气质自动补全" }}
                风格偏好：${style.ifBlank { "有辨识度、适合网文传播" }}
                补充信息：${extraNote.ifBlank { fallbackText }}

                输出要求：
                1. 至少给出 6 个候选；
                2. 每个候选后附 1 句简短说明；
                3. 如果是人名或地名，额外补 2 个可替代同风格名字；
                4. 直接输出结果，不要写解释流程。
            """.trimIndent()

            CreativeToolType.SCENE -> """
                你现在是小说场景描写助手。
                场景主题：${primaryRequirement.ifBlank { "请自动补全一个适合当前题材的关键场景" }}
                描写重点：${direction.ifBlank { "环境、氛围、镜头感" }}
                文风要求：${style.ifBlank { "有画面感，适合直接放进网文正文" }}
                补充设定：${extraNote.ifBlank { fallbackText }}

                输出要求：
                1. 先给一段可直接使用的正文描写；
                2. 再补 3 条可强化画面的细节点；
                3. 文字要有节奏，不要模板腔。
            """.trimIndent()

            CreativeToolType.CHARACTER -> """
                你现在是小说角色策划助手。
                角色定位：${primaryRequirement.ifBlank { "请自动生成一名适合当前题材的核心角色" }}
                角色方向：${direction.ifBlank { "身份、目标、冲突" }}
                性格气质：${style.ifBlank { "性格鲜明、适合长线塑造" }}
                关系补充：${extraNote.ifBlank { fallbackText }}

                输出要求：
                1. 按“姓名 / 身份 / 性格 / 核心动机 / 与主角关系 / 外貌记忆点 / 代表台词”输出；
                2. 最后补 3 条可直接推动剧情的使用建议；
                3. 结果要具体，不要泛泛而谈。
            """.trimIndent()

            CreativeToolType.PLOT -> """
                你现在是小说剧情灵感助手。
                当前需求：${primaryRequirement.ifBlank { "请给出一个适合当前题材的关键剧情灵感" }}
                聚焦方向：${direction.ifBlank { "桥段、反转、卡点" }}
                节奏风格：${style.ifBlank { "强冲突、强钩子、适合连载追更" }}
                附加限制：${extraNote.ifBlank { fallbackText }}

                输出要求：
                1. 给出 4 组剧情灵感卡片；
                2. 每组包含“桥段 / 爽点或反转 / 章节卡点”；
                3. 最后加 1 条“最适合先写哪一组”的建议。
            """.trimIndent()
        }
        return runAIAgent(
            agentType = when (tool) {
                CreativeToolType.NAMING -> AIAgentType.NAMING
                CreativeToolType.SCENE -> AIAgentType.SCENE
                CreativeToolType.CHARACTER -> AIAgentType.CHARACTER
                CreativeToolType.PLOT -> AIAgentType.PLOT
            },
            prompt = prompt,
            contextText = "",
            genre = "通用创作"
        )
    }

    /**
     * Records usage, waits 350 ms, then sends the composed prompt; requestAIText checks the
     * license again.
     */
    suspend fun runAIAgent(
        agentType: AIAgentType,
        prompt: String,
        contextText: String,
        genre: String
    ): String {
        recordAIUsage()
        delay(350)
        val composedPrompt = """
                智能体类型：${agentType.label}
                小说题材：$genre
                用户要求：$prompt
                当前上下文：
                $contextText

                输出要求：
                1. 直接给出可用于创作的中文内容；
                2. 保持网文节奏感与悬念；
                3. 如果是总结或校对，使用简明分点。
            """.trimIndent()
        return requestAIText(
            systemPrompt = "你是中文小说写作助手。请根据用户需求直接输出可落地的创作结果，不要解释流程，不要道歉，不要输出提示语。",
            userPrompt = composedPrompt
        )
    }

    /**
     * Same pattern with a 250 ms wait: the action and the original text form the prompt.
     */
    suspend fun rewriteText(action: String, text: String): String {
        recordAIUsage()
        delay(250)
        val composedPrompt = "改写动作：$action\n原文如下：\n$text"
        return requestAIText(
            systemPrompt = "你是中文小说文本润色助手。请保留原意，直接输出改写结果，不要附加解释。",
            userPrompt = composedPrompt
        )
    }

    /**
     * Guest login replaces phone and nickname with fixed texts, and a blank nickname gets a
     * default.
     */
    fun login(phone: String, nickname: String, guest: Boolean = false) {
        profile = profile.copy(
            isLoggedIn = true,
            isGuest = guest,
            phone = if (guest) "游客模式" else phone,
            nickname = if (guest) "游客创作者" else nickname.ifBlank { "Horo 签约作者" }
        )
        dialog = RootDialog.None
        persistAsync()
    }

    /**
     * Marks the profile as pro, adds the quota, closes the dialog and saves.
     */
    fun subscribe(extraQuota: Int) {
        profile = profile.copy(
            vipLevel = "pro",
            quotaRemaining = profile.quotaRemaining + extraQuota
        )
        dialog = RootDialog.None
        persistAsync()
    }

    /**
     * Refreshes the license through the service without saving.
     */
    fun refreshLicenseRuntimeState() {
        licenseCache = licenseService.refreshCache(licenseCache)
    }

    fun openLicensePortal() {
        licenseService.openPurchasePage()
    }

    /**
     * Replaces the license cache with the service result, saves it and returns the service's
     * message for display.
     */
    @Throws(JSONException::class)
    suspend fun activateSoftwareLicense(licenseKey: String, deviceName: String, apiBase: String): String {
        val result = licenseService.activate(
            apiBase = apiBase,
            licenseKey = licenseKey,
            deviceName = deviceName
        )
        licenseCache = result.license
        persistAsync()
        return result.message
    }


    /**
     * Replaces the license cache with the verification result and saves it.
     */
    suspend fun verifySoftwareLicense(licenseKey: String, deviceName: String, apiBase: String): String {
        // A key already stored in the cache takes precedence over the entered one
        val key = licenseCache.licenseKey.ifBlank { licenseKey }
        val result = licenseService.verify(apiBase, key, deviceName)
        licenseCache = result.license
        persistAsync()
        return result.message
    }

    suspend fun unbindSoftwareLicense(apiBase: String): String {
        // The key is read from the refreshed cache, so the stored key is the one that gets
        // released.
        val cache = licenseService.refreshCache(licenseCache)
        val message = licenseService.unbind(apiBase, cache.licenseKey)
        // Keep only the API base and device name after unbinding
        licenseCache = licenseService.refreshCache(
            LicenseCache(apiBase = apiBase, deviceName = cache.deviceName)
        )
        persistAsync()
        return message
    }

    /**
     * Import kinds: a bundle of projects, a whole-library backup or a single project.
     */
    private interface ImportPayload {
        data class Bundle(val bundle: ProjectExportBundle) : ImportPayload
        data class LegacyBackup(val parsed: ParsedBackup) : ImportPayload
        data class Project(val project: ProjectExportPayload) : ImportPayload
    }

    /**
     * requestAIJson sets either json or errorMessage.
     */
    private data class JsonRequestResult(
        val json: JSONObject? = null,
        val errorMessage: String? = null
    )

    private data class ParsedBackup(
        val payload: BackupPayload,
        val restoredState: RestoredAppState
    )

    private data class ParsedImport(
        val payload: ImportPayload,
        val preview: BackupPreview
    )

    private data class ParsedStoryPlan(
        val summary: String,
        val characterProfile: String,
        val worldview: String,
        val masterOutline: String,
        val chapterOutlineBlocks: List<String>,
        val hooks: String,
        val memory: String
    )

    /**
     * Holds the plan on success, or errorMessage on failure.
     */
    private data class StoryPlanBuildResult(
        val plan: StructuredStoryPlan? = null,
        val errorMessage: String? = null
    )

    /**
     * Holds text when the stream produced content, and otherwise the client's error message.
     */
    private data class TextRequestResult(
        val text: String? = null,
        val errorMessage: String? = null
    )

}
