package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var storyPlanJob: Job? = null

    /**
     * Builds the plan in two stages, first the story bible and then the chapter summaries. The
     * draft is saved after each stage so a pause keeps finished work. Returns either a plan or an
     * errorMessage.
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
            // Reuse needs summary, storyMainline and characterProfile all filled. Worldview may be
            // blank and still skips the model call, which is how a resumed run avoids regenerating
            // the bible.
            storyPlan.summary.isNotBlank() &&
                storyPlan.storyMainline.isNotBlank() &&
                storyPlan.characterProfile.isNotBlank() -> {
                setStoryPlanDraft(
                    storyPlan.copy(
                        stage = "story_bible",
                        hasDraft = true,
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
                    stage = "story_bible",
                    hasDraft = false,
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
                // A null text ends the build here with the stage's error or a fallback message.
                // The draft keeps whatever the stream already wrote.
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
        // Chapter blocks start empty and are only filled once the batched outlines return.
        var plan = StructuredStoryPlan(
            summary = bible.summary,
            characterProfile = bible.characterProfile,
            worldview = bible.worldview,
            masterOutline = buildMasterOutlineFromBible(bible),
            chapterOutlineBlocks = emptyList(),
            chapterOutline = "",
            longTermMemory = bible.memory
        )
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
                stage = "light_outline",
                hasDraft = true,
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
        // An empty result is an error even though the bible is already in the draft, so a later
        // run can reuse it.
        if (outlines.isEmpty()) {
            return StoryPlanBuildResult(errorMessage = "模型未返回有效的章节规划。")
        }
        setStoryPlanDraft(
            storyPlan.copy(
                streamText = renderStoryPlanBasePreview(
                    summary = bible.summary,
                    characterProfile = bible.characterProfile,
                    worldview = bible.worldview,
                    masterOutline = plan.masterOutline
                ) + "\n\n【分章摘要】\n" + outlines.joinToString("\n\n") { outline ->
                    buildString {
                        append("第 ${outline.chapterNumber} 章 ${outline.title}")
                        if (outline.timePlace.isNotBlank()) {
                            append("\n时间/场景：${outline.timePlace.trim()}")
                        }
                        if (outline.coreContent.isNotBlank()) {
                            // Collapses runs of whitespace, newlines included, so each summary
                            // previews on one line.
                            val summaryPreview = outline.coreContent.trim().replace("\\s+".toRegex(), " ")
                            append("\n摘要：$summaryPreview")
                        }
                    }
                },
                chapterOutlineBlocks = outlines,
                stage = "light_outline",
                hasDraft = true,
                isGenerating = true,
                readyToImport = false,
                statusText = "分章摘要已完成，正在整理可导入创作库的策划稿..."
            )
        )
        // chapterOutline stays empty. Only the light blocks are stored at this stage.
        plan = plan.copy(chapterOutlineBlocks = outlines, chapterOutline = "")
        updateStoryPlanDraftFromStructured(
            plan = plan,
            statusText = "临时策划草稿已完成，确认后可导入创作库；写正文前会自动完善当前章细纲与尾钩。",
            isGenerating = true,
            readyToImport = false
        )
        return StoryPlanBuildResult(plan = plan)
    }

    fun pauseStoryPlanning() {
        // Requests cancellation of the running build before the draft is marked paused.
        storyPlanJob?.cancel()
        // With no title there is nothing worth keeping, so the draft is reset and the dialog
        // closed instead of pausing.
        if (storyPlan.title.isBlank()) {
            setStoryPlanDraft(StoryPlanDraft())
            setDialog(RootDialog.None)
            return
        }
        // Chooses the status message. For example, 12 saved blocks gives "已保留前 12 章摘要", and 0
        // falls back to the plain resume hint.
        val currentChapterOutlineCount = storyPlan.chapterOutlineBlocks.size
        setStoryPlanDraft(
            storyPlan.copy(
                hasDraft = true,
                isGenerating = false,
                readyToImport = false,
                stage = "paused",
                statusText = if (currentChapterOutlineCount > 0) {
                    "已暂停生成，已保留前 $currentChapterOutlineCount 章摘要，点击「继续生成」可继续生成。"
                } else {
                    "已暂停生成，点击「生成大纲」可继续生成。"
                }
            )
        )
        appendStoryPlanLog("暂停", "用户已暂停生成，当前进度已保存，可稍后继续。")
    }

}
