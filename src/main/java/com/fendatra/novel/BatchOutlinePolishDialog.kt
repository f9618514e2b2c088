package com.fendatra.novel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Host of RootDialog.BatchOutlinePolish: range, mode and start/stop for the current novel. */
@Composable
internal fun BatchOutlinePolishDialog(vm: AppViewModel) {
    val novel = vm.currentNovel() ?: return
    val context = LocalContext.current
    // Same bound as startBatchOutlinePolishInViewModelScope uses.
    val maxChapter = novel.volumes.flatMap { it.chapters }.maxOfOrNull { it.order }
        ?: novel.plannedChapters.coerceAtLeast(1)
    val startChapterText = remember { mutableStateOf("") }
    val endChapterText = remember { mutableStateOf("") }
    val selectedMode = remember { mutableStateOf(BatchOutlinePolishMode.FILL_MISSING_BOTH) }
    val dismiss = BatchOutlinePolishDismiss(vm)
    ToolDialogFrame(vm.themeMode, dismiss) {
        ToolDialogHeader("批量写细纲钩子", vm.themeMode, dismiss)
        Text(
            "按章节大纲为所选区间逐章补写或重写细纲与章节尾钩，已有内容按所选方式处理。",
            color = AppColors.textSecondary(vm.themeMode),
            fontSize = 12.sp,
            lineHeight = 20.sp
        )
        SettingsFieldLabel("处理方式", vm.themeMode)
        ChipsRow(
            items = BatchOutlinePolishMode.entries.map { it.label },
            selected = selectedMode.value.label,
            onSelect = { label ->
                BatchOutlinePolishMode.entries.firstOrNull { it.label == label }
                    ?.let { BatchOutlinePolishModeSelect(it, selectedMode)() }
            },
            themeMode = vm.themeMode
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SettingsFieldLabel("从第几章", vm.themeMode)
                InputCard(startChapterText.value, { startChapterText.value = it.filter { c -> c.isDigit() }.take(4) }, "1", vm.themeMode)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SettingsFieldLabel("到第几章", vm.themeMode)
                InputCard(endChapterText.value, BatchOutlinePolishEndTextInput(endChapterText), maxChapter.toString(), vm.themeMode)
            }
        }
        if (vm.batchOutlinePolishRunning) {
            DetailTextCard(
                title = "正在处理",
                value = vm.batchOutlinePolishStatus.ifBlank { "AI 正在完善细纲与钩子..." },
                themeMode = vm.themeMode,
                accentColor = Color(0xFF165DFF)
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            SecondaryButton(if (vm.batchOutlinePolishRunning) "后台运行" else "取消", vm.themeMode, Modifier.weight(1f), dismiss)
            GradientButton(
                if (vm.batchOutlinePolishRunning) "终止生成" else "开始完善",
                if (vm.batchOutlinePolishRunning) Icons.Default.Stop else Icons.Default.AutoAwesome,
                Modifier.weight(1f),
                onClick = BatchOutlinePolishStartAction(vm, maxChapter, novel, startChapterText, endChapterText, selectedMode, context)
            )
        }
    }
}
