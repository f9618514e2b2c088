/*
 * Shows the dialog that plans further chapters for the current novel. It works out the next
 * chapter number, keeps three text fields (chapter count, words per chapter, extra requirement) as
 * remembered state, and shows a progress card while vm.expandContinueRunning is true. The
 * start/stop button and the dismiss and close actions all come from helper factories fed with vm
 * and the state holders. The view model's running flag is what switches the labels and icons
 * between start and stop.
 */
package com.fendatra.novel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Host of RootDialog.ExpandContinue: plans further chapters after the current novel's last one. */
@Composable
internal fun ExpandContinueDialog(vm: AppViewModel) {
    // Without a current novel the dialog composes nothing at all, so no frame or buttons appear.
    val novel = vm.currentNovel() ?: return
    val context = LocalContext.current
    // Numbering continues from the highest order across every volume, not from the chapter count:
    // orders 1–12 and 13–20 give 21, and a novel with no chapters gives 0 + 1 = 1.
    val nextOrder = (novel.volumes.flatMap { it.chapters }.maxOfOrNull { it.order } ?: 0) + 1
    // All three fields start empty and are remembered, so typed text survives recomposition but is
    // lost once the dialog leaves composition.
    val chapterCountText = remember { mutableStateOf("") }
    val targetWordsText = remember { mutableStateOf("") }
    val requirement = remember { mutableStateOf("") }
    ToolDialogFrame(vm.themeMode, expandContinueDismissAction(vm)) {
        ToolDialogHeader("续写扩纲", vm.themeMode, expandContinueCloseAction(vm))
        Text(
            "从第 $nextOrder 章起续写新的章节摘要、细纲与钩子，完成后可用「写章节」批量补正文。",
            color = AppColors.textSecondary(vm.themeMode),
            fontSize = 12.sp,
            lineHeight = 20.sp
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SettingsFieldLabel("续写章数", vm.themeMode)
                InputCard(
                    chapterCountText.value, chapterCountTextFilter(chapterCountText), "3", vm.themeMode,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SettingsFieldLabel("每章字数", vm.themeMode)
                InputCard(
                    targetWordsText.value, targetWordsTextFilter(targetWordsText), "2500", vm.themeMode,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }
        }
        SettingsFieldLabel("续写要求", vm.themeMode)
        MultiLineInput(
            requirement.value,
            requirementUpdater(requirement),
            "可选：希望后续剧情如何发展",
            vm.themeMode,
            minHeight = 96.dp
        )
        // The status card appears only while a run is active; a blank status falls back to the
        // generic in-progress text.
        if (vm.expandContinueRunning) {
            DetailTextCard(
                title = "正在续写",
                value = vm.expandContinueStatus.ifBlank { "AI 正在续写章节规划..." },
                themeMode = vm.themeMode,
                accentColor = Color(0xFF165DFF)
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // While running, the label changes to run-in-background, yet the same close action is
            // wired either way.
            SecondaryButton(if (vm.expandContinueRunning) "后台运行" else "取消", vm.themeMode, Modifier.weight(1f), expandContinueCloseAction(vm))
            // One callback serves both start and stop. It receives the MutableState holders rather
            // than their strings, so it reads whatever the fields contain at the moment of the
            // click.
            GradientButton(
                if (vm.expandContinueRunning) "停止续写" else "开始续写",
                if (vm.expandContinueRunning) Icons.Default.Stop else Icons.Default.AutoAwesome,
                Modifier.weight(1f),
                onClick = expandContinueAction(vm, novel, targetWordsText, chapterCountText, requirement, context)
            )
        }
    }
}
