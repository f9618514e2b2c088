/*
 * Builds the body of the AI assistant dialog, which lets the user rewrite the current chapter. The
 * user types a rewrite requirement into a multi-line field, sees a warning that regenerating
 * overwrites the current chapter text, and then either cancels or confirms. Every state holder
 * belongs to the caller. This class only reads and writes the requirement text and the dialog
 * flag, and it reads the generating flag for the button label. All generation work is handed to
 * AiAssistantConfirmAction, which receives the same holders, so the dialog and the rewrite act on
 * the same state.
 */
package com.fendatra.novel

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Of these holders, only aiRewriteRequirement, showAiAssistantDialog and chapterGenerating are
 * used here directly. The rest are passed unchanged to the confirm action.
 */
internal class AiAssistantDialogContent(
    private val vm: AppViewModel,
    private val aiRewriteRequirement: MutableState<String>,
    private val showAiAssistantDialog: MutableState<Boolean>,
    private val chapterGenerating: MutableState<Boolean>,
    private val rewriteDialogRequirement: MutableState<String>,
    private val scope: CoroutineScope,
    private val editorValue: MutableState<TextFieldValue>,
    private val generatedPreview: MutableState<String>,
    private val generationPhase: MutableState<String>,
    private val novel: Novel,
    private val chapter: Chapter,
    private val context: Context,
    private val title: MutableState<String>,
    private val generateJob: MutableState<Job?>
) : Lambda<Unit>(3) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
                Text("AI 助手", color = AppColors.textPrimary(vm.themeMode), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                Text("输入这一章想强化的方向，AI 会基于当前摘要、细纲、钩子和你的要求，重新生成本章正文。", color = AppColors.textSecondary(vm.themeMode), fontSize = 12.sp)
                Spacer(Modifier.height(14.dp))
                // Each edit is written straight into aiRewriteRequirement, so the typed text
                // survives recomposition and is the same holder the confirm action receives.
                MultiLineInput(
                    aiRewriteRequirement.value,
                    { aiRewriteRequirement.value = it },
                    "例如：加强寿宴压迫感；让女主更强势；结尾尾钩更炸一点。",
                    vm.themeMode,
                    Modifier,
                    170.dp,
                    false
                )
                Spacer(Modifier.height(10.dp))
                Text("重生成会直接覆盖当前正文内容。", color = Color(0xFFFF7D00), fontSize = 11.sp)
                Spacer(Modifier.height(16.dp))

                // Weights 1 and 1.2 split the width left after the 10dp gap. Cancel gets 1/2.2,
                // about 45%, and the regenerate button gets about 55%.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Cancel only hides the dialog and leaves aiRewriteRequirement as typed, so
                    // the text is still there if the dialog opens again.
                    SecondaryButton("取消", vm.themeMode, Modifier.weight(1f)) {
                        showAiAssistantDialog.value = false
                    }
                    // The label shows the in-progress text while chapterGenerating is true. A new
                    // confirm action, wired to the same state holders, is built on every
                    // recomposition.
                    GradientButton(
                        if (chapterGenerating.value) "重生成中..." else "重新生成本章", Icons.Default.Refresh, Modifier.weight(1.2f),
                        onClick = AiAssistantConfirmAction(
                            vm, showAiAssistantDialog, aiRewriteRequirement, rewriteDialogRequirement, scope, editorValue,
                            generatedPreview, generationPhase, chapterGenerating, novel, chapter, context, title, generateJob,
                        ),
                    )
                }
    }
}
