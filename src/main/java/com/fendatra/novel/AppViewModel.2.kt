package com.fendatra.novel

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private companion object {
        const val PRIVACY_CONSENT_VERSION = "1"
        const val PRIVACY_CONSENT_KEY      = "privacy_consent_version"
    }

    private val consentPrefs: SharedPreferences

    private val newUserGuide = NewUserGuide()
    var profile: UserProfile by mutableStateOf(
        UserProfile(
            bankCard = AppProfileSeed.initialBankCard,
            paidUid = AppProfileSeed.initialPaidUid,
            freeUid = AppProfileSeed.initialFreeUid,
        )
    )

    private var pendingOpenNovelWritingEntry = false

    var novels: List<Novel> by mutableStateOf(AppSeedData.makeNovels())

    var characters: List<CharacterCard> by mutableStateOf<List<CharacterCard>>(emptyList())

    var outlines: List<OutlineMaterial> by mutableStateOf<List<OutlineMaterial>>(emptyList())

    var inspirations: List<InspirationSnippet> by mutableStateOf<List<InspirationSnippet>>(emptyList())

    var bookstoreItems: List<BookstoreItem> by mutableStateOf(BookstoreSeedData.buildAll())

    var hitExemplars: List<HitExemplar> by mutableStateOf(BookstoreSeedData.buildHitExemplars())

    var aiConfig: AIConfig by mutableStateOf(
        AIConfig(
            providerName = "MiniMax 官方",
            baseUrl = "https://api.minimaxi.com/v1",
            apiKey = "",
            models = "MiniMax-M2,kimi-latest,glm-5.1,ecopo-v1,o4-x-v1",
            activeModel = "MiniMax-M2",
            protocol = ApiProtocol.OPENAI,
            responseTemperature = 0.75,
            responseTopP = 0.9,
            presencePenalty = 0.0,
            frequencyPenalty = 0.0,
            thinking = ThinkingMode.AUTO,
            maxTokens = DEFAULT_MAX_OUTPUT_TOKENS,
            stylePreset = "humanize",
            styleStrength = 80
        )
    )

    var fourDimMemories: Map<String, FourDimMemory> by mutableStateOf(mapOf())
    var storyPlan: StoryPlanDraft by mutableStateOf(StoryPlanDraft())

    var storyPlanErrorSeq by mutableStateOf(0)
    var acknowledgedStoryPlanErrorSeq by mutableStateOf(0)

    var createWorkDraft: CreateWorkDraft by mutableStateOf(
        CreateWorkDraft(length = NovelLength.MID, startMode = WorkStartMode.BLANK, targetChapters = NovelLength.MID.defaultChapters)
    )

    // ── AI chat ────────────────────────────────────────────────────────────
    var aiMessages: List<AIChatMessage> by mutableStateOf(emptyList())

    var batchOutlinePolishRunning by mutableStateOf(false)
    var batchOutlinePolishStatus by mutableStateOf("")
    var batchChapterWriteRunning by mutableStateOf(false)
    var batchChapterWriteStatus by mutableStateOf("")
    var batchChapterWriteStreamText by mutableStateOf("")
    var batchChapterWriteMemoryLog by mutableStateOf("")
    var expandContinueRunning by mutableStateOf(false)
    var expandContinueStatus by mutableStateOf("")
    var aiDeartifactRunning by mutableStateOf(false)
    var aiDeartifactStatus by mutableStateOf("")
    var aiDeartifactResult by mutableStateOf("")
    var aiDeartifactReview: AIDeartifactReview? by mutableStateOf(null)

    // ── 软件授权缓存 ───────────────────────────────────────────────────────
    var licenseCache: LicenseCache by mutableStateOf(LicenseCache())
    internal val licenseService: LicenseService

    /**
     * Returns early once consent is held, so repeated taps neither rewrite the stored version nor
     * reopen startup dialogs.
     */
    fun acceptPrivacyConsent() {
        if (privacyConsentAccepted) return
        privacyConsentAccepted = true
        consentPrefs.edit().putString(PRIVACY_CONSENT_KEY, PRIVACY_CONSENT_VERSION).apply()
        openStartupDialogIfNeeded()
    }

    /**
     * Branch order sets priority. Only the first matching case runs: new-user guide, then licence
     * activation, then story planning, then a deferred writing-entry request.
     */
    internal fun openStartupDialogIfNeeded() {
        when {
            newUserGuide.step != null -> newUserGuide.prepare(this)
            !hasActivatedSoftwareLicense() -> {
                dialog = RootDialog.SoftwareLicense
            }
            shouldOpenStoryPlanningDialog() -> dialog = RootDialog.StoryPlanning
            // Replays an openNovelWritingEntry call that arrived before app state was ready.
            pendingOpenNovelWritingEntry -> openNovelWritingEntry()
        }
    }

    /**
     * Restored drafts go through normalisation and the licence cache goes through the service, so
     * neither is taken from storage as-is.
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
     * A blank title discards the whole restored draft. pauseRequested is always cleared, because
     * no generation is running after a restore.
     */
    private fun normalizeRestoredStoryPlan(plan: StoryPlanDraft): StoryPlanDraft {
        if (plan.title.isBlank()) return StoryPlanDraft()
        val recovered = recoverStoryPlanDraftFromStream(plan)
        // A draft that is ready to import is marked completed and never offered for resume.
        if (recovered.readyToImport) {
            return recovered.copy(
                generationPhase = "completed",
                resumeAvailable = false,
                pauseRequested = false,
                statusText = recovered.statusText.ifBlank { "临时策划草稿已完成，确认后可导入创作库。" },
            )
        }
        // With recoverable progress the draft is shown as paused and resumable. Otherwise its
        // phase is kept and the status text falls back to the stored error, then to a restart
        // prompt.
        val hasResume = currentStoryPlanHasRecoverableProgress(recovered)
        return recovered.copy(
            generationPhase = if (hasResume) "paused" else recovered.generationPhase,
            resumeAvailable = hasResume,
            pauseRequested = false,
            statusText = when {
                hasResume -> "检测到上次未完成的临时策划草稿，已恢复本地进度，可继续生成。"
                !recovered.errorMessage.isNullOrBlank() -> recovered.errorMessage
                else -> "上次任务未留下可恢复进度，请重新开始生成。"
            },
        )
    }

    /**
     * Fields the draft already holds win over values parsed from the stream. Parsed text only
     * fills blanks and empty lists.
     */
    private fun recoverStoryPlanDraftFromStream(plan: StoryPlanDraft): StoryPlanDraft {
        if (plan.streamText.isBlank()) return plan
        val parsed = parseStoryPlan(plan.streamText)
        val cachedChapterOutlines = plan.chapterOutlineBlocks.ifEmpty {
            // The cap has a floor of one. With plannedChapters = 0, one parsed block is still
            // kept, and with 30 planned and 40 parsed, 30 are kept.
            parsed.chapterOutlineBlocks.take(plan.plannedChapters.coerceAtLeast(1))
        }
        val cachedLightOutlines = plan.lightOutlineCache.ifEmpty {
            if (cachedChapterOutlines.isNotEmpty()) {
                // Light outlines are rebuilt from the chapter blocks joined by blank lines, only
                // when no cache exists and there are blocks to parse.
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
     * A titled draft counts as in progress if it is resumable, importable, or has any outline,
     * cache or stream text.
     */
    private fun shouldOpenStoryPlanningDialog(plan: StoryPlanDraft = storyPlan): Boolean {
        return plan.title.isNotBlank() && (
            plan.resumeAvailable || plan.readyToImport ||
                plan.chapterOutlineBlocks.isNotEmpty() ||
                plan.lightOutlineCache.isNotEmpty() ||
                plan.streamText.isNotBlank()
            )
    }

    fun openNovelWritingEntry() {
        // Before state is restored the request is only recorded. openStartupDialogIfNeeded acts on
        // it later.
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
        // Builds a new draft, so fields other than length and targetChapters fall back to
        // CreateWorkDraft defaults instead of keeping earlier edits.
        createWorkDraft = CreateWorkDraft(length = length, targetChapters = length.defaultChapters)
        currentScreen = AppScreen.CREATE_WORK
    }

    fun updateCreateWorkDraft(transform: (CreateWorkDraft) -> CreateWorkDraft) {
        createWorkDraft = transform(createWorkDraft)
    }

}
