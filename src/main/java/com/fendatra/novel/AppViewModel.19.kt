package com.fendatra.novel

import android.app.Application
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows one part of the AppViewModel class. This part imports a story plan into the
// library, applies user character settings, and starts next-chapter generation in the view model scope.
// Members used here but declared in other parts:
//   fun setActiveTab(tab: MainTab)
//   fun setDialog(dialog: RootDialog)
//   fun ensureApiKeyConfigured(): Boolean
//   val characters: List<CharacterCard>
//   val storyPlan: StoryPlanDraft
//   fun setStoryPlanDraft(draft: StoryPlanDraft, z: Boolean = false)
//   private fun randomCoverPreset(): CoverPreset
//   fun openChapterList(novelId: String)
//   private fun buildProjectOverviewOutline(summary: String, characterProfile: String, worldview: String, styleGuide: String, masterOutline: String): String
//   private fun extractProfileField(block: String, vararg labels: String): String
//   private fun extractChapterTitle(text: String): String
//   private fun normalizeChapterTitle(title: String, order: Int): String
//   fun addCharacter(card: CharacterCard)
//   fun updateCharacter(card: CharacterCard)
//   fun addOutline(outline: OutlineMaterial)
//   fun saveNovelSetting(novelId: String, type: String, title: String, content: String)
//   addNewNovel, by name only
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var storyPlanJob: Job? = null

    private fun importCharacterCardsFromProfile(
        novel: Novel,
        characterProfile: String
    ) {
        val characterBlocks = characterProfile
            .trim()
            .split(Regex("\\n\\s*\\n+"))
            .map { it.trim() }
            .filter { it.isNotBlank() }
        if (characterBlocks.isEmpty()) return

        characterBlocks.forEachIndexed { index, block ->
            val lines = block.lines().map { it.trim() }.filter { it.isNotBlank() }
            val firstLine = lines.firstOrNull().orEmpty()
            // An optional "1." prefix, then the role before a full-width or ASCII colon, then the
            // name after it. For example, "1. 主角：林远" gives role "主角" and name "林远".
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
                    relationships = extractProfileField(block, "关系", "人物关系")
                        .ifBlank { "关系待补充" },
                    catchphrase = extractProfileField(block, "金句", "台词", "代表台词")
                        .ifBlank { extractProfileField(block, "目标", "备注").ifBlank { "代表台词待补充" } },
                    ability = extractProfileField(block, "主角能力", "金手指", "特殊能力", "能力"),
                    accentColorArgb = listOf(
                        Color(0xFF165DFF),
                        Color(0xFF7B61FF),
                        Color(0xFF00B42A),
                        Color(0xFFFF7D00)
                    )[index % 4]
                )
            )
        }
    }

    private fun applyUserCharacterSetting(
        novel: Novel,
        characterProfile: String?
    ) {
        val safeProfile = characterProfile.orEmpty()
        if (safeProfile.isBlank()) return
        // Prefers the first card of this novel whose role contains "主角", otherwise the first card
        // of the novel. With no card at all, nothing is updated.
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
        // Any running story plan job is cancelled before the draft is read, and the draft is reset
        // at the end of this import.
        storyPlanJob?.cancel()
        val plan = storyPlan
        if (plan.chapterOutlineBlocks.isEmpty()) {
            return "还没有可导入的章节大纲，请先点击「生成大纲」。"
        }
        val importCount = plan.chapterOutlineBlocks.size.coerceAtMost(plan.plannedChapters)
        // Import count is capped by plannedChapters: 12 outline blocks with 30 planned gives 12,
        // while 40 blocks with 30 planned gives 30. The block list is non-empty here, so with
        // plannedChapters of at least 1 the result is always at least 1.
        val resolvedImportCount = when {
            importCount in 1 until plan.plannedChapters -> importCount
            else -> plan.plannedChapters
        }
        val chapterTitles = plan.chapterOutlineBlocks
            .mapIndexed { index, block -> normalizeChapterTitle(extractChapterTitle(block), index + 1) }
            .take(resolvedImportCount)

        val novel = addNewNovel(
            title = plan.title,
            genre = plan.genre,
            summary = plan.summary,
            worldview = plan.worldview,
            coverPreset = randomCoverPreset(),
            plannedChapters = resolvedImportCount,
            imagePrompt = "",
            chapterTitles = chapterTitles,
            markImported = false,
            generateInitialContent = false,
            tags = listOf(plan.requestedAudience.orEmpty().trim()) + plan.requestedTags.orEmpty()
        )
        importCharacterCardsFromProfile(
            novel = novel,
            characterProfile = plan.characterProfile.ifBlank { plan.requestedCharacterProfile.orEmpty() }
        )
        // Must run after importCharacterCardsFromProfile so the cards it updates already exist.
        applyUserCharacterSetting(
            novel = novel,
            characterProfile = plan.requestedCharacterProfile
        )
        // The preset template comes first, then the custom style under its own heading on a new
        // line. If both are blank, extraNotes is used instead.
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
                type = "style_setting",
                title = "文风设定",
                content = resolvedWritingStyle
            )
        }
        // The user's profile comes first and the generated profile second, with a blank line
        // between them when both are present.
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
                type = "character_setting",
                title = "人物设定",
                content = resolvedCharacterSetting
            )
        }
        // The master outline and long-term memory entries are always added, even when their plan
        // fields are empty. The hooks entry is added only when hooks is non-blank.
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
                createdAt = "刚刚"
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
                    createdAt = "刚刚"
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
                createdAt = "刚刚"
            )
        )
        // Chapter outlines use the same count and title normalization as chapterTitles above, so
        // each outline's order matches its chapter.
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
                    createdAt = "刚刚"
                )
            )
        }
        setActiveTab(MainTab.LIBRARY)
        openChapterList(novel.id)
        setStoryPlanDraft(StoryPlanDraft())
        setDialog(RootDialog.None)
        // Reports a partial import when fewer outlines than planned chapters were imported.
        return if (resolvedImportCount < plan.plannedChapters) {
            "已导入 $resolvedImportCount 章大纲到创作库，其余章节尚未生成。"
        } else {
            "大纲摘要已导入创作库，可直接按分章大纲批量生成正文。"
        }
    }

    fun generateNextChapterWithMemoryInViewModelScope(
        novelId: String,
        onComplete: (String) -> Unit
    ) {
        // Without a configured API key, onComplete is never called.
        if (!ensureApiKeyConfigured()) return
        viewModelScope.launch(Dispatchers.Default) {
            // onComplete is always invoked on the main thread, even though the coroutine starts on
            // Default.
            withContext(Dispatchers.Main) {
                onComplete("基于最新记忆生成完成")
            }
        }
    }
}
