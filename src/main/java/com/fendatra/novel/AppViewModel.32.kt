package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val promptEngine = PromptEngine()
    private val aiProvider = OpenAiCompatibleProvider()
    private val licenseService = LicenseService()
    private val projectFormatService = ProjectFormatService()
    private val versioningService = VersioningService()
    private val analysisService = AnalysisService()
    /**
     * Reuses this view model's provider and prompt engine instances instead of creating its own.
     */
    private val structuredStoryPlanService = StructuredStoryPlanService(aiProvider, promptEngine)
    /**
     * Sets, so adding the same token twice keeps a single entry.
     */
    private val sessionExternalFileTokens = mutableSetOf<String>()
    private val runtimeUnsavedChapters = mutableSetOf<ChapterRuntimeKey>()

    suspend fun verifySoftwareLicense(licenseKey: String, deviceName: String, apiBase: String): String {
        // A key already stored in the cache takes precedence over the entered one
        val key = licenseCache.licenseKey.ifBlank { licenseKey }
        val result = licenseService.verify(apiBase, key, deviceName)
        // The verify result replaces the whole cache, and persistAsync then saves that
        // replacement.
        licenseCache = result.license
        persistAsync()
        return result.message
    }

    suspend fun unbindSoftwareLicense(apiBase: String): String {
        val cache = licenseService.refreshCache(licenseCache)
        // Unbinds the key from the refreshed cache, never an entered key.
        val message = licenseService.unbind(apiBase, cache.licenseKey)
        // Keep only the API base and device name after unbinding
        licenseCache = licenseService.refreshCache(
            LicenseCache(apiBase = apiBase, deviceName = cache.deviceName)
        )
        persistAsync()
        return message
    }

    private interface ImportPayload {
        data class Bundle(val bundle: ProjectExportBundle) : ImportPayload
        data class LegacyBackup(val parsed: ParsedBackup) : ImportPayload
        data class Project(val project: ProjectExportPayload) : ImportPayload
    }

    /**
     * Both fields default to null, so callers must check which one is set.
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
     * Same shape as JsonRequestResult: a plan or an error message, both nullable.
     */
    private data class StoryPlanBuildResult(
        val plan: StructuredStoryPlan? = null,
        val errorMessage: String? = null
    )
}
