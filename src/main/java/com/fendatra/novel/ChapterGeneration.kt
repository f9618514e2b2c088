package com.fendatra.novel

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Streams the chapter body into the editor, then saves it with its actual summary and archives the
 * chapter. A chapter with stored text is regenerated as a whole; an empty one is written after
 * what the editor holds. On failure the editor gets back its text (the stored text if it was
 * cleared) and the AI failure dialog shows the reason.
 */
internal suspend fun generateAiChapter(
    vm: AppViewModel,
    novel: Novel,
    chapter: Chapter,
    context: Context,
    title: MutableState<String>,
    requirement: String,
    editorValue: MutableState<TextFieldValue>,
    generatedPreview: MutableState<String>,
    onPhase: (String) -> Unit,
) {
    val originalText = editorValue.value.text
    val rewriteMode = chapter.content.isNotBlank()
    val insertionPrefix = if (originalText.isBlank()) "" else "\n\n"
    val streamedText = StringBuilder()
    val formatter = StreamingParagraphFormatter()
    val lastPreviewNs = Ref.LongRef()
    try {
        onPhase("AI 正在生成本章正文...")
        vm.streamChapterContent(novel.id, chapter.id, title.value, chapter.content, requirement, rewriteMode) { chunk ->
            withContext(Dispatchers.Main) {
                appendStreamedChunk(chunk, streamedText, formatter, lastPreviewNs, rewriteMode, originalText, insertionPrefix, generatedPreview, editorValue)
            }
        }
        val (body, actualSummary) = splitActualSummary(formatter.renderFinal())
        if (body.isBlank()) error("原因：模型未返回可用内容。\n解决办法：请检查模型配置并稍后重试。")
        val finalText = if (rewriteMode) body else originalText + insertionPrefix + body
        editorValue.value = TextFieldValue(finalText, TextRange(finalText.length))
        generatedPreview.value = body
        vm.updateChapterContent(novel.id, chapter.id, title.value, finalText, actualSummary.ifBlank { null })
        onPhase("正在归档本章记忆...")
        runCatching { vm.archiveFourDimChapterIfEnabled(novel.id, chapter.id) }
            .onFailure { if (it is CancellationException) throw it }
        onPhase("")
        Toast.makeText(context, "本章正文已生成并保存", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        editorValue.value = TextFieldValue(originalText.ifBlank { chapter.content })
        onPhase("")
        if (e is CancellationException) throw e
        vm.showAIFailure(e.message ?: "AI 生成失败，请稍后重试。")
    }
}

/**
 * Runs [generateAiChapter] in [scope] once no generation is running: the editor and preview are
 * cleared first, and the job is kept in [generateJob] so it can be stopped.
 */
internal fun startChapterGeneration(
    vm: AppViewModel,
    scope: CoroutineScope,
    editorValue: MutableState<TextFieldValue>,
    generatedPreview: MutableState<String>,
    generationPhase: MutableState<String>,
    chapterGenerating: MutableState<Boolean>,
    novel: Novel,
    chapter: Chapter,
    context: Context,
    title: MutableState<String>,
    generateJob: MutableState<Job?>,
    userIdea: String,
    showGeneratingDialog: Boolean,
) {
    if (chapterGenerating.value) return
    chapterGenerating.value = true
    generateJob.value = scope.launch {
        try {
            editorValue.value = TextFieldValue("")
            generatedPreview.value = ""
            if (showGeneratingDialog) generationPhase.value = "准备重新生成本章"
            generateAiChapter(vm, novel, chapter, context, title, userIdea, editorValue, generatedPreview) {
                if (showGeneratingDialog) generationPhase.value = it
            }
        } finally {
            chapterGenerating.value = false
            generateJob.value = null
        }
    }
}
