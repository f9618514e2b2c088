package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import org.json.JSONArray
import org.json.JSONObject

class AppViewModel(
    application: Application,
    private val aiClient: AIClient
) : AndroidViewModel(application) {

    // Returns the first non-blank value that follows any of the given labels.
    private fun extractField(text: String, vararg labels: String): String {
        for (label in labels) {
            // Full-width or ASCII colon both match; the value runs only to the end of that line,
            // since '.' stops at a newline.
            val match = Regex("$label[：:]\\s*(.+)").find(text)
            val value = match?.groupValues?.getOrNull(1)?.trim()
            // A label that matches with a blank value falls through to the next label, and ""
            // comes back when none yield text.
            if (!value.isNullOrBlank()) return value
        }
        return ""
    }

    private suspend fun requestDeepSeekJson(systemPrompt: String, userPrompt: String): JsonRequestResult {
        // The license check runs before any model request is made.
        ensureSoftwareLicenseForAi()
        val response = aiClient.completeJsonDetailed(getAiConfig(), systemPrompt, userPrompt)
        val content = response.content.orEmpty()
        // Empty output returns the client's error without calling showAIFailure; only a parse
        // failure below shows it.
        if (content.isBlank()) {
            return JsonRequestResult(errorMessage = response.errorMessage ?: "模型未返回结构化结果。")
        }

        val message = "原因：模型返回的结构化内容解析失败。\n解决办法：请重新生成，若持续出现，请检查模型是否支持 JSON 输出。"
        // Content that is not a JSON object, including a top-level array, parses to null here
        // rather than throwing.
        val root = runCatching { JSONObject(content) }.getOrNull()
            ?: run {
                showAIFailure(message)
                return JsonRequestResult(errorMessage = message)
            }

        return JsonRequestResult(root = root)
    }

    private suspend fun requestDeepSeekStreamingText(
        systemPrompt: String,
        userPrompt: String,
        onChunk: suspend (String) -> Unit
    ): TextRequestResult {
        ensureSoftwareLicenseForAi()
        val response = aiClient.completeStreamingDetailed(
            config = getAiConfig(),
            systemPrompt = systemPrompt,
            userPrompt = userPrompt,
            onChunk = { chunk -> onChunk(chunk) }
        )
        val content = response.content.orEmpty()
        return if (content.isBlank()) {
            TextRequestResult(errorMessage = response.errorMessage)
        } else {
            // The result is the full content from the response, not a concatenation of the chunks
            // passed to onChunk; the error message above may be null.
            TextRequestResult(text = response.content)
        }
    }

    private fun formatCharacterProfileFromJson(charactersJson: JSONArray?): String {
        if (charactersJson == null || charactersJson.length() == 0) return ""

        // Numbering follows the array index, so a non-object entry is dropped but still consumes
        // its number: [obj, 5, obj] gives items 1 and 3.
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

    private fun formatSettingsFromJson(settingsJson: JSONArray?): String {
        if (settingsJson == null || settingsJson.length() == 0) return ""

        return (0 until settingsJson.length()).mapNotNull { index ->
            val setting = settingsJson.optJSONObject(index) ?: return@mapNotNull null
            // The fallback name and the numbering both use the array index, so skipped entries
            // leave gaps in the numbers.
            val name = setting.optString("name").trim().ifBlank { "设定${index + 1}" }
            val settingType = setting.optString("setting_type").trim()
            val content = setting.optString("content").trim()
            // Settings with blank content are dropped entirely, even when a name is present.
            if (content.isBlank()) null else {
                val prefix = if (settingType.isBlank()) "" else "[$settingType] "
                "${index + 1}. $prefix$name：$content"
            }
        }.joinToString("\n")
    }

    private fun buildWorldviewText(worldBuilding: String, settingsText: String): String {
        // Either part may be missing; with both blank the result is "".
        return listOfNotNull(
            worldBuilding.trim().takeIf { it.isNotBlank() },
            settingsText.takeIf { it.isNotBlank() }?.let { "关键设定：\n$it" }
        ).joinToString("\n\n").trim()
    }

    private fun buildMasterOutlineFromBible(bible: StoryBibleDraft): String {
        // Each section appends a trailing blank line, and the final trim removes the one left
        // after the last section present.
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
                // extraNotes is shown under the style heading here, but under the
                // continuation-constraint label in buildMemoryFromBible.
                append("【文风设定】\n")
                append(bible.extraNotes)
            }
        }.trim()
    }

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
                // The separator goes in only when an earlier section was written, so a missing
                // summary leaves no leading blank lines.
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

    internal fun buildLightOutlineBlock(chapter: StructuredChapterOutline): String {
        return buildString {
            // The summary and target-word lines are always written, even when the summary is
            // blank; the conflict and character lines are optional.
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
        // Only when both fields are blank does the chapter use the light block; either one present
        // selects the full block.
        return if (chapter.detailOutline.isBlank() && chapter.endingHook.isBlank()) {
            buildLightOutlineBlock(chapter)
        } else {
            buildChapterOutlineBlock(chapter)
        }
    }

    private fun parseStructuredChapterOutlineFromMaterial(
        outline: OutlineMaterial?,
        chapterNo: Int,
        fallbackTitle: String,
        defaultTargetWords: Int
    ): StructuredChapterOutline {
        // A null material yields empty content, so every extracted field falls back to its
        // default.
        val content = outline?.content.orEmpty()
        // Title preference: the title found in the content, then the material's own title, then
        // fallbackTitle.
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

}
