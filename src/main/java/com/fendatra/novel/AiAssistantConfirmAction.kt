/*
 * Confirms the AI assistant dialog as a no-argument callback. Once the license check passes, it
 * closes the dialog and copies the trimmed requirement into the rewrite requirement state. It then
 * passes every captured state holder to startChapterGeneration.
 */
package com.fendatra.novel

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** 校验授权后关闭 AI 助手弹窗并开始生成章节 */
internal class AiAssistantConfirmAction(
    private val vm: AppViewModel,
    private val showAiAssistantDialog: MutableState<Boolean>,
    private val aiRewriteRequirement: MutableState<String>,
    private val rewriteDialogRequirement: MutableState<String>,
    private val scope: CoroutineScope,
    private val editorValue: MutableState<TextFieldValue>,
    private val generatedPreview: MutableState<String>,
    private val generationPhase: MutableState<String>,
    private val chapterGenerating: MutableState<Boolean>,
    private val novel: Novel,
    private val chapter: Chapter,
    private val context: Context,
    private val title: MutableState<String>,
    private val generateJob: MutableState<Job?>,
) : () -> Unit {
    override fun invoke() {
        // A false result returns at once, so the dialog stays open and neither requirement state
        // changes.
        if (!vm.ensureSoftwareLicenseDialogForAiEntry()) return
        showAiAssistantDialog.value = false
        // The trimmed text is stored before the call so that userIdea reads it. For example, "
        // faster pace " becomes "faster pace".
        rewriteDialogRequirement.value = aiRewriteRequirement.value.trim()
        // Passing showGeneratingDialog as true asks the generation to show its progress dialog.
        startChapterGeneration(
            vm = vm,
            scope = scope,
            editorValue = editorValue,
            generatedPreview = generatedPreview,
            generationPhase = generationPhase,
            chapterGenerating = chapterGenerating,
            novel = novel,
            chapter = chapter,
            context = context,
            title = title,
            generateJob = generateJob,
            userIdea = rewriteDialogRequirement.value,
            showGeneratingDialog = true,
        )
    }
}
