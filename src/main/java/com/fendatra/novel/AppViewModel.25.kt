package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// This file shows part 25 of 34 of the AppViewModel class. This part archives one chapter into a novel's
// four-dimensional memory, checking the stored text and prefix, asking the AI for a delta, and saving the result.
// Members used here that are declared in other parts:
//   val novels: List<Novel>
//   val aiConfig: AIConfig
//   var fourDimMemories: Map<String, FourDimMemory>
//   fun persistAsync()
//   private fun fourDimMemoryFor(novelId: String): FourDimMemory
//   private fun memoryCharacterProfiles(novelId: String): Map<String, MemoryCharacterProfile>
//   private fun validFourDimChapters(novelId: String, beforeOrder: Int?): List<FourDimChapter>
//   private fun buildFourDimExtractionPrompt(previousState: String, chapterNo: Int, title: String, content: String): String
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val aiClient = AIClient(application.applicationContext)
    private suspend fun archiveFourDimChapter(
        novelId: String,
        chapterNo: Int,
        title: String,
        content: String,
        storedPrefix: List<FourDimChapter>? = null,
        parentHash: String? = null
    ): FourDimChapter? {
        // A non-positive chapter number or blank content returns null without calling the AI.
        if (chapterNo <= 0 || content.isBlank()) return null
        val cacheBefore = fourDimMemoryFor(novelId)
        val liveChapter = novels.firstOrNull { it.id == novelId }?.volumes?.flatMap { it.chapters }?.firstOrNull { it.order == chapterNo }
        // The saved chapter title takes precedence over the passed title, so the signature matches
        // what the recheck reads later.
        val sourceTitle = liveChapter?.title ?: title
        val signature = fourDimChapterSignature(chapterNo, sourceTitle, content)
        val existingRecord = cacheBefore.chapters.find { it.chapterNo == chapterNo }
        val prefix = storedPrefix ?: validFourDimChapters(novelId, chapterNo)
        // The parent hash chains over the prefix starting from an empty string, so any change to
        // an earlier record changes the expected parent.
        val expectedParent = parentHash ?: prefix.fold("") { parent, item -> fourDimNextParent(parent, item) }
        // 记录仍为最新时跳过重新归档。
        if (fourDimRecordIsCurrent(existingRecord, chapterNo, sourceTitle, content, expectedParent)) return existingRecord
        val profiles = memoryCharacterProfiles(novelId)
        val required = fourDimRequiredCharacters(profiles, content, knownNames = fourDimCharacterStates(prefix).keys.toList())
        val requiredNames = required.first
        val requiredGroups = required.second
        val budgets = fourDimBudgets(aiConfig.model)
        val currentState = fourDimStateText(prefix, sourceTitle, budgets.stateChars, requiredNames, requiredGroups)
        val extractionPrompt = buildFourDimExtractionPrompt(currentState, chapterNo, sourceTitle, content) + "\n既有事件时间轴（不是本章新事实证据）：\n" + fourDimTimelineText(prefix)
        // Cancellation is checked before each paid AI request.
        currentCoroutineContext().ensureActive()
        var completion = aiClient.completeJsonDetailed(aiConfig, "你是小说记忆归档员，只记录真实正文中的事实与状态变化。", extractionPrompt, temperature = 0.1, maxOutputTokens = 16000, disableVisibleThinking = false)
        var candidate: FourDimDelta? = null
        var repairAttempts = 0
        while (true) {
            val text = completion.requireContent().orEmpty()
            // Only one repair round is allowed. If the second reply also fails to parse, the error
            // is rethrown with the chapter number.
            try { candidate = parseFourDimCandidate(text); break } catch (error: Exception) {
                if (repairAttempts == 1) throw IllegalStateException("第${chapterNo}章记忆格式修正失败：${error.message}", error)
                val repair = "\n上次返回：\n$text\n格式错误：${error.message}\n请修正并重新输出完整 JSON，只输出 JSON。"
                repairAttempts++
                currentCoroutineContext().ensureActive()
                completion = aiClient.completeJsonDetailed(aiConfig, "你是小说记忆归档员，只记录真实正文中的事实与状态变化。", extractionPrompt + repair, temperature = 0.1, maxOutputTokens = 16000, disableVisibleThinking = false)
            }
        }
        currentCoroutineContext().ensureActive()
        val latestLiveChapter = novels.firstOrNull { it.id == novelId }?.volumes?.flatMap { it.chapters }?.firstOrNull { it.order == chapterNo }
        // If the chapter no longer exists in the novel, this check is skipped.
        if (latestLiveChapter != null && fourDimChapterSignature(chapterNo, latestLiveChapter.title, latestLiveChapter.content) != signature) {
            throw IllegalArgumentException("归档期间正文或标题已修改，请按最新已保存正文重新归档。")
        }
        // The cache, the chapter text and the earlier chapters are rechecked after the AI call,
        // because they may have changed while it ran. Saving would then record a delta built from
        // stale input, so the method throws instead.
        if (fourDimMemoryFor(novelId) != cacheBefore) throw IllegalArgumentException("归档期间前文档案已改变，请重新归档。")
        val currentPrefixSources = novels.firstOrNull { it.id == novelId }?.volumes?.flatMap { it.chapters }?.map { FourDimSource(it.order, it.title, it.content) }.orEmpty()
        if (!fourDimPrefixUnchanged(currentPrefixSources, prefix, chapterNo)) throw IllegalArgumentException("归档期间前文正文已改变，请重新归档。")
        // The loop exits only after a successful parse, so the candidate is set here.
        val parsed = candidate ?: error("Required value was null.")
        val newChapter = FourDimChapter(chapterNo, sourceTitle, signature, parsed, contentGeneration = 2, parentStateHash = expectedParent)
        // Any cached chapters not in the prefix are dropped. The stored memory becomes exactly the
        // prefix plus this chapter, ordered by chapter number.
        val finalChapters = (prefix + newChapter).sortedBy { it.chapterNo }
        fourDimMemories = fourDimMemories + (novelId to FourDimMemory(novelId, finalChapters))
        persistAsync()
        return newChapter
    }
}
