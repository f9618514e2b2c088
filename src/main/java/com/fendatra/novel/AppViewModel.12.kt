package com.fendatra.novel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {
    // Review tools
    private var aiDeartifactJob: Job? = null

    fun startAIDeartifactInViewModelScope(
        novelId: String,
        mode: AIDeartifactMode,
        extraRequirement: String,
        startChapter: Int,
        endChapter: Int,
        onComplete: (String) -> Unit
    ) {
        val novel = novels.firstOrNull { it.id == novelId }
        if (novel == null) {
            onComplete("未找到当前作品。")
            return
        }
        // Returns without calling onComplete.
        if (!ensureApiKeyConfigured()) return
        // This uses the highest chapter order, not the chapter count. Gaps in the order are
        // skipped later, because deartifactChapter returns null for them.
        val maxChapter = novel.volumes.flatMap { it.chapters }.maxOfOrNull { it.order } ?: 0
        if (maxChapter <= 0) {
            onComplete("当前作品还没有章节，请先创建章节并写入正文。")
            return
        }
        // A reversed range is swapped, then both ends are clamped to the highest chapter order.
        // For example, start 8, end 3 and max 5 give the range 3..5.
        val safeStart = minOf(startChapter, endChapter).coerceIn(1, maxChapter)
        val safeEnd = maxOf(startChapter, endChapter).coerceIn(1, maxChapter)
        val isBatch = safeStart != safeEnd
        // Clear any earlier review so a result from a previous run cannot be applied to this one.
        aiDeartifactReview = null
        aiDeartifactResult = ""
        aiDeartifactRunning = true
        aiDeartifactStatus = "准备开始 AI 去痕..."
        // The previous run is cancelled before the new one starts. The finally check keeps the old
        // job from resetting the running flag.
        aiDeartifactJob?.cancel()
        aiDeartifactJob = viewModelScope.launch(Dispatchers.Default) {
            try {
                val message = try {
                    if (isBatch) {
                        // A range of chapters is rewritten and applied directly
                        var done = 0
                        for (order in safeStart..safeEnd) {
                            aiDeartifactStatus = "正在处理第 $order 章..."
                            // Missing or empty chapters are skipped and not counted in done.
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
                    // Cancellation must propagate, or the generic catch below would turn a stop
                    // into an ordinary result message.
                    throw e
                } catch (e: Exception) {
                    e.message ?: "AI 去痕失败。"
                }
                aiDeartifactResult = message
                aiDeartifactStatus = message
                // The work runs on Default, so the callback is switched to Main.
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
        // Clearing the review after applying makes a second apply call do nothing.
        aiDeartifactReview = null
    }

    fun dismissAIDeartifactReview() {
        aiDeartifactReview = null
    }

    private suspend fun deartifactChapter(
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
        // A blank chapter title falls back to the outline title.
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
        val result = requestDeepSeekJson(
            systemPrompt = "你是专业中文网文编辑，只输出严格 JSON，不要输出 JSON 以外的任何解释。",
            userPrompt = prompt
        )
        // Failures here are thrown so the caller's catch turns them into its result message.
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
}
