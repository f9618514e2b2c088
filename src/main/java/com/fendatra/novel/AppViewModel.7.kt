package com.fendatra.novel

import android.app.Application
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val aiClient = AIClient()
    internal val licenseService = LicenseService(application)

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

    private fun totalNovelWords(): Int = novels.sumOf { it.totalWords }

    /**
     * Both keys use the same yyyy-MM-dd pattern, so the streak checks can compare plain strings.
     */
    private fun todayDateKey(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    private fun yesterdayDateKey(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(System.currentTimeMillis() - 86_400_000L))

    val todayWrittenWords: Int
        get() = if (profile.todayWordsDate == todayDateKey()) profile.todayWords else 0

    // The streak only counts while the last write happened today or yesterday.
    val currentStreakDays: Int
        get() = if (profile.lastWriteDate != todayDateKey() && profile.lastWriteDate != yesterdayDateKey()) 0
        else profile.streakDays

    val totalWrittenWords: Int
        get() = totalNovelWords()

    /**
     * This stores the derived values: a stale todayWords becomes 0, and a streak whose last write
     * is older than yesterday becomes 0.
     */
    internal fun refreshWritingStats() {
        profile = profile.copy(
            todayWords = todayWrittenWords,
            todayWordsDate = todayDateKey(),
            totalWrittenWords = totalNovelWords(),
            streakDays = currentStreakDays
        )
    }

    /**
     * Only a positive delta advances the streak and lastWriteDate, and deletions never lower
     * todayWords. With todayWords 300 from earlier today, a delta of -50 leaves 300 and a delta of
     * 120 gives 420.
     */
    private fun registerWritingDelta(delta: Int) {
        val today = todayDateKey()
        // Writing again today keeps the streak, writing after yesterday extends it, otherwise it restarts at 1.
        val nextStreak = when {
            // A second write on the same day keeps the streak, raised to at least 1.
            profile.lastWriteDate == today -> profile.streakDays.coerceAtLeast(1)
            profile.lastWriteDate == yesterdayDateKey() -> profile.streakDays + 1
            else -> 1
        }
        profile = profile.copy(
            todayWords = (if (profile.todayWordsDate == today) profile.todayWords else 0) + maxOf(0, delta),
            totalWrittenWords = totalNovelWords(),
            streakDays = if (delta > 0) nextStreak else profile.streakDays,
            todayWordsDate = today,
            lastWriteDate = if (delta > 0) today else profile.lastWriteDate
        )
    }

    private fun currentLicenseCache(): LicenseCache {
        // The field is reassigned only when refreshCache returns a different value, so an
        // unchanged cache is not written back.
        val cache = licenseService.refreshCache(licenseCache)
        if (cache != licenseCache) {
            licenseCache = cache
        }
        return cache
    }

    private fun hasActivatedSoftwareLicense(): Boolean = currentLicenseCache().isActive

    fun ensureSoftwareLicenseDialogForAiEntry(): Boolean {
        if (hasActivatedSoftwareLicense()) {
            return true
        }
        dialog = RootDialog.SoftwareLicense
        return false
    }

    /**
     * This shows the license dialog first and then throws IllegalStateException, so callers abort
     * before any AI request. An expired license is reported ahead of an unverified one.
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

    private fun recordAIUsage() {
        // The license check runs before counting, so a rejected call never increments
        // aiGenerationsCount.
        ensureSoftwareLicenseForAi()
        profile = profile.copy(
            aiGenerationsCount = profile.aiGenerationsCount + 1,
            quotaRemaining = if (aiConfig.hasApiKey) (profile.quotaRemaining - 1).coerceAtLeast(0) else profile.quotaRemaining
        )
        persistAsync()
    }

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
     * If the selected id is missing or empty, this falls back to the first novel, and to null when
     * the list is empty.
     */
    fun currentNovel(): Novel? = novels.firstOrNull { it.id == selectedNovelId } ?: novels.firstOrNull()

    fun currentChapter(): Chapter? {
        val novel = currentNovel() ?: return null
        // An unknown chapter id falls back to the first chapter of the first volume.
        return novel.volumes.flatMap { it.chapters }.firstOrNull { it.id == selectedChapterId }
            ?: novel.volumes.firstOrNull()?.chapters?.firstOrNull()
    }

    fun currentBook(): BookstoreItem? = bookstoreItems.firstOrNull { it.id == selectedBookstoreId } ?: bookstoreItems.firstOrNull()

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

    fun deleteNovel(id: String) {
        novels = novels.filterNot { it.id == id }
        outlines = outlines.filterNot { it.novelId == id }
        characters = characters.filterNot { it.novelId == id }
        fourDimMemories = fourDimMemories - id
        // Clearing the selection makes currentNovel fall back to the first remaining novel.
        if (selectedNovelId == id) {
            selectedNovelId = ""
            selectedChapterId = ""
        }
        profile = profile.copy(totalWrittenWords = totalNovelWords())
        persistAsync()
    }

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
        // plannedChapters is clamped to 1..999, so a value of 0 still creates one chapter and 5000
        // creates 999.
        val safePlannedChapters = plannedChapters.coerceIn(1, 999)
        val now = System.currentTimeMillis()
        // The novel, volume, chapter and character ids all share this millisecond timestamp.
        val chapterId = "chap-$now"
        val novelId = "novel-$now"
        val novel = Novel(
            id = novelId,
            title = title,
            coverPreset = cover,
            genre = genre,
            synopsis = summary,
            worldSetting = worldview,
            plannedChapters = safePlannedChapters,
            status = NovelStatus.DRAFT,
            totalWords = if (seedFirstChapterContent) 20 else 0,
            lastUpdated = "刚刚",
            createdDate = "2026-08-10",
            authorNickname = profile.nickname,
            tags = (listOf(genre, "AI Agent 协同") + extraTags.filter { it.isNotBlank() }).distinct(),
            volumes = listOf(
                Volume(
                    id = "vol-$now",
                    title = "第一卷：卷名（可修改）",
                    chapters = List(safePlannedChapters) { index ->
                        val inputTitle = chapterTitles.getOrNull(index)?.trim().orEmpty()
                        Chapter(
                            id = if (index == 0) chapterId else "$chapterId-${index + 1}",
                            title = inputTitle.ifBlank { if (index == 0) "第 1 章 黄金开篇" else "第 ${index + 1} 章 待拟标题" },
                            content = if (index == 0 && seedFirstChapterContent) "这是一个全新的故事，从这里开始写作……" else "",
                            wordCount = if (index == 0 && seedFirstChapterContent) 20 else 0,
                            status = ChapterStatus.DRAFT,
                            updatedAt = "刚刚",
                            orderInVolume = index + 1
                        )
                    }
                )
            )
        )
        novels = listOf(novel) + novels
        if (characterProfile.isNotBlank()) {
            val lines = characterProfile.lines().map { it.trim() }.filter { it.isNotBlank() }
            val extractedName = extractField(characterProfile, "姓名", "名字", "角色名")
            addCharacter(
                CharacterCard(
                    id = "char-$now",
                    novelId = novel.id,
                    novelTitle = novel.title,
                    name = extractedName.ifBlank { lines.firstOrNull()?.substringBefore("，")?.substringBefore("。")?.take(12).orEmpty().ifBlank { "核心角色" } },
                    roleType = "主角",
                    identity = extractField(characterProfile, "身份", "定位", "角色").ifBlank { lines.firstOrNull() ?: "核心角色" },
                    personality = extractField(characterProfile, "性格", "个性").ifBlank { "性格待补充" },
                    appearance = extractField(characterProfile, "外貌", "外貌特征", "长相").ifBlank { "外貌待补充" },
                    secrets = "关系待补充",
                    dialogueSample = lines.getOrNull(1) ?: "代表台词待补充",
                    avatarColor = Color(0xFF165DFF)
                )
            )
        }
        selectedNovelId = novel.id
        selectedChapterId = chapterId
        if (openEditorAfterCreate) {
            currentScreen = AppScreen.EDITOR
        }
        // The dialog is closed even when the editor is not opened.
        dialog = RootDialog.None
        profile = profile.copy(totalWrittenWords = totalNovelWords())
        persistAsync()
        return novel
    }

}
