package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// Novel setting text, the overall outline preview, and the AI chat actions (clearing, saving a
// message to inspiration, and sending a request to the outline agent).
class AppViewModel(application: Application) : AndroidViewModel(application) {

    fun characterSettingText(novelId: String): String {
        // A saved character_setting material takes priority over the list built from individual
        // characters.
        val settingOutline = novelSettingContent(novelId, "character_setting")
        if (settingOutline.isNotBlank()) return settingOutline
        return characters
            .filter { it.novelId == novelId }
            .joinToString("\n") { character ->
                val appearance = character.appearance.takeIf { it.isNotBlank() }?.let { "外观：$it" }
                val speaking = character.speakingStyle.takeIf { it.isNotBlank() }?.let { "语言风格：$it" }
                // Appearance and speaking style lines are left out when they are blank.
                listOfNotNull(
                    "- ${character.name}（${character.role}）：${character.identity}；性格：${character.personality}",
                    "  目标：${character.goal}；${character.abilities}",
                    "  背景：${character.backstory}",
                    appearance,
                    speaking,
                    "  关系：${character.relationshipNotes}",
                ).filter { it.isNotBlank() }.joinToString("\n")
            }
    }

    fun worldviewSettingText(novelId: String): String {
        val novel = novels.find { it.id == novelId } ?: return ""
        // The novel's own worldview field takes priority over worldview and setting materials.
        if (novel.worldview.isNotBlank()) return novel.worldview
        return outlines
            .filter { it.novelId == novelId && (it.type == "worldview" || it.type == "setting") }
            .joinToString("\n") { "${it.title}：${it.content}" }
            .trim()
    }

    fun saveNovelSetting(novelId: String, type: String, title: String, content: String) {
        // Each novel keeps one material per type. Reusing the existing id makes the save replace
        // that material instead of adding a second one.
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

    fun buildOverallOutlinePreview(novelId: String): String {
        val novel = novels.find { it.id == novelId } ?: return ""
        val sections = mutableListOf<String>()
        if (novel.summary.isNotBlank()) sections += "## 故事简介\n${novel.summary.trim()}"
        characterSettingText(novelId).takeIf { it.isNotBlank() }?.let { sections += "## 人物设定\n$it" }
        worldviewSettingText(novelId).takeIf { it.isNotBlank() }?.let { sections += "## 世界观设定\n$it" }
        novelSettingContent(novelId, "style_setting").takeIf { it.isNotBlank() }?.let { sections += "## 小说文风设定\n${it.trim()}" }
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
        // The result is an empty string when the novel is unknown or every section is blank.
        return sections.joinToString("\n\n").trim()
    }

    fun clearAIChat() {
        // History is reset to a single welcome message rather than an empty list.
        aiMessages = listOf(
            AIChatMessage(
                id = "msg-welcome",
                role = "assistant",
                content = "已清空历史对话。有什么新的构思或脑洞，随时告诉我！",
                createdAt = "刚刚",
                agentName = "通用写作 Agent",
            ),
        )
        persistAsync()
    }

    fun saveMessageToInspiration(messageId: String) {
        // An unknown message id does nothing.
        val message = aiMessages.find { it.id == messageId } ?: return
        addInspiration(
            InspirationSnippet(
                id = "insp-${System.currentTimeMillis()}",
                title = "${message.agentName ?: "AI 助手"}灵感",
                content = message.content,
                type = "金句",
                tags = listOf("AI 助手", "创作素材"),
                createdAt = "刚刚",
            ),
        )
        aiMessages = aiMessages.map { if (it.id == messageId) it.copy(saved = true) else it }
        persistAsync()
    }

    fun sendAIChat(prompt: String, agentName: String, onDone: () -> Unit) {
        // With no API key, no message is added, but onDone is still called so the caller is not
        // left waiting.
        if (!ensureApiKeyConfigured()) {
            onDone()
            return
        }
        val userMessage = AIChatMessage(
            id = "msg-${System.currentTimeMillis()}",
            role = "user",
            content = prompt,
            createdAt = "刚刚",
        )
        // The user's message is shown and persisted before the request starts, so it is kept even
        // if the request fails.
        aiMessages = aiMessages + userMessage
        persistAsync()
        viewModelScope.launch {
            // On any other failure the answer is null. The user's message stays in the history
            // with no reply, and the result is still persisted and onDone still runs.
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
                        // Kotlin's coroutine CancellationException is this same class on the JVM.
                        // Rethrowing it lets cancellation end the coroutine instead of showing a
                        // failure message. Because it is rethrown, persistAsync and onDone are
                        // skipped when the request is cancelled.
                        throw throwable
                    }
                }
                showAIFailure(throwable.message ?: "当前无法完成 AI 请求，请稍后重试。")
            }.getOrNull()
            answer?.let {
                // The "-assistant" suffix keeps this id distinct from the user message id, even
                // when both are created in the same millisecond.
                aiMessages = aiMessages + AIChatMessage(
                    id = "msg-${System.currentTimeMillis()}-assistant",
                    role = "assistant",
                    content = it,
                    createdAt = "刚刚",
                    agentName = agentName,
                )
            }
            persistAsync()
            onDone()
        }
    }

}
