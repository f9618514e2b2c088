package com.fendatra.novel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = LocalDatabaseRepository(application)
    /**
     * The callback hops to the main thread before touching state, because applyAiClientText
     * updates Compose state from the client's callback.
     */
    private val aiClient = AIClient { text -> withContext(Dispatchers.Main) { applyAiClientText(text) } }
    private val licenseService = LicenseService(application.applicationContext)
    private val consentPrefs = application.getSharedPreferences("app_consent", Context.MODE_PRIVATE)
    val newUserGuide = NewUserGuide(consentPrefs)
    private val gson = Gson()
    private val prettyGson = GsonBuilder().setPrettyPrinting().create()

    var appStateReady by mutableStateOf(false)
    /**
     * Consent counts as accepted only when the stored version is exactly "1"; a missing key or any
     * other version reads as not accepted.
     */
    var privacyConsentAccepted by mutableStateOf(consentPrefs.getString("privacy_consent_version", null) == "1")
        private set
    var hasLoadedPersistedState = false
    var currentScreen by mutableStateOf(AppScreen.MAIN)
    var activeTab by mutableStateOf(MainTab.WORKBENCH)
    var themeMode by mutableStateOf(ThemeMode.LIGHT)
    var dialog by mutableStateOf<RootDialog>(RootDialog.None)
    var dialogReturnTarget by mutableStateOf<RootDialog?>(null)
    var aiFailureMessage by mutableStateOf<String?>(null)
        private set
    private var aiFailureReturnTarget: RootDialog? = null
    private var pendingOpenNovelWritingEntry = false
    var selectedNovelId by mutableStateOf("")
    var selectedChapterId by mutableStateOf("")
    var selectedBookstoreId by mutableStateOf("bk-1")
    var saveStatus by mutableStateOf("已保存")

    var novels by mutableStateOf(emptyList<Novel>())
    var characters by mutableStateOf(sampleCharacters())
    var outlines by mutableStateOf(sampleOutlines())
    var inspirations by mutableStateOf(sampleInspirations())
    var bookstoreItems by mutableStateOf(sampleBookstoreItems())
    var hitExemplars by mutableStateOf(sampleHitExemplars())
    var profile by mutableStateOf(sampleProfile())
    var aiConfig by mutableStateOf(AIConfig())
    var licenseCache by mutableStateOf(licenseService.refreshCache(LicenseCache()))
    var storyPlan by mutableStateOf(StoryPlanDraft())
    var createWorkDraft by mutableStateOf(CreateWorkDraft())
    var fourDimMemories by mutableStateOf<Map<String, Map<String, String>>>(emptyMap())
    var storyPlanErrorSeq by mutableStateOf(0)
    var acknowledgedStoryPlanErrorSeq by mutableStateOf(0)
    var aiMessages by mutableStateOf(listOf(AIChatMessage("msg-welcome", "assistant", "你好！我是 Horo AI 写作助手。我已经准备好 8 大智能体为你服务。你可以让我推演剧情、人设、大纲，或者直接润色你的草稿。", "10:00", "通用写作 Agent")))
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
    var aiDeartifactReview by mutableStateOf<String?>(null)
    private var persistJob: Job? = null
    private var storyPlanJob: Job? = null
    private var aiDeartifactJob: Job? = null
    private var batchOutlinePolishJob: Job? = null
    private var batchChapterWriteJob: Job? = null
    private var expandContinueJob: Job? = null

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // Catch read errors here so a corrupt or unreadable store is logged and reported
            // instead of failing the launch.
            val loadResult = runCatching { repository.loadAppState() }
            loadResult.exceptionOrNull()?.let { error ->
                Log.e("AppViewModel", "读取本地数据失败", error)
            }
            val loadedState = loadResult.getOrNull()
            // A failed read, or no state while a legacy migration is still pending, produces a
            // blocking message. A null state with no pending migration produces no message.
            val migrationMessage = if (loadResult.isFailure) {
                val reason = loadResult.exceptionOrNull()?.message ?: "未知错误"
                "本地数据读取失败：$reason。为保护原有内容，本次启动不会写入本地库。"
            } else if (loadedState == null && repository.legacyMigrationPending) {
                "旧版本数据迁移未完成。为保护原有内容，本次启动不会写入本地库，请重启 App 重试或先导出备份。"
            } else null
            // applyLoadedState writes Compose state, so it runs on the main thread.
            withContext(Dispatchers.Main) {
                applyLoadedState(loadedState, migrationMessage)
            }
        }
    }

    fun showAIFailure(message: String) {
        // Remember which dialog to return to, unless a failure is already showing
        if (aiFailureMessage == null) {
            val current = dialog
            // ModelSettings is never kept as a return target, since closeModelSettings would then
            // reopen the settings it is closing. None is stored as null, which means the same
            // thing.
            aiFailureReturnTarget = if (current == RootDialog.None || current == RootDialog.ModelSettings) null else current
        }
        // A blank message is replaced with a generic reason and remedy, so the dialog is never
        // empty.
        aiFailureMessage = if (message.isBlank()) "原因：AI 请求失败。\n解决办法：请检查网络和模型配置后重试。" else message
    }

    fun dismissAIFailure() {
        aiFailureMessage = null
        aiFailureReturnTarget = null
        // Mark the current story plan error as seen, so the same error number does not raise the
        // dialog again.
        acknowledgedStoryPlanErrorSeq = storyPlanErrorSeq
    }

    fun openModelSettingsFromAIFailure() {
        // Read the target before dismissAIFailure, which clears it.
        val returnTarget = aiFailureReturnTarget
        dismissAIFailure()
        if (dialog != RootDialog.ModelSettings) {
            openModelSettings(returnTarget)
        }
    }

    fun openModelSettings(returnTo: RootDialog? = null) {
        dialogReturnTarget = returnTo
        dialog = RootDialog.ModelSettings
    }

    fun closeModelSettings() {
        // The return target is used once and then cleared. With no target, the dialog closes to
        // None.
        dialog = dialogReturnTarget ?: RootDialog.None
        dialogReturnTarget = null
    }

    fun dismissCurrentDialog() {
        // Model settings close through their return target, not straight to None.
        if (dialog == RootDialog.ModelSettings) {
            closeModelSettings()
            return
        }
        dialogReturnTarget = null
        dialog = RootDialog.None
    }

    fun ensureApiKeyConfigured(): Boolean {
        if (aiConfig.hasApiKey) {
            return true
        }
        showAIFailure("原因：未配置 API Key。\n解决办法：请在“大模型设置”中填写对应服务商的 API Key。")
        return false
    }
}
