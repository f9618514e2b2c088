package com.fendatra.novel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Host of RootDialog.ClearChapterContent: clears the chosen parts of a chapter range (no AI). */
@Composable
internal fun ClearChapterContentDialog(vm: AppViewModel) {
    val novel = vm.currentNovel() ?: return
    val context = LocalContext.current
    val maxChapter = novel.volumes.flatMap { it.chapters }.maxOfOrNull { it.order } ?: 1
    val startChapterText = remember { mutableStateOf("") }
    val endChapterText = remember { mutableStateOf("") }
    val clearContent = remember { mutableStateOf(true) }
    val clearSummary = remember { mutableStateOf(false) }
    val clearDetail = remember { mutableStateOf(false) }
    val clearHook = remember { mutableStateOf(false) }
    ToolDialogFrame(vm.themeMode, ClearChapterDismiss(vm)) {
        ToolDialogHeader("清理文章内容", vm.themeMode, ClearChapterDismiss(vm))
        Text(
            "清理后无法恢复，请确认章节区间和要清理的内容。",
            color = AppColors.textSecondary(vm.themeMode),
            fontSize = 12.sp,
            lineHeight = 20.sp
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SettingsFieldLabel("从第几章", vm.themeMode)
                InputCard(startChapterText.value, ClearChapterStartTextInput(startChapterText), "1", vm.themeMode)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SettingsFieldLabel("到第几章", vm.themeMode)
                InputCard(endChapterText.value, ClearChapterEndTextInput(endChapterText), maxChapter.toString(), vm.themeMode)
            }
        }
        SettingsFieldLabel("清理内容", vm.themeMode)
        ClearChapterCheckRow("正文章节内容", clearContent, ClearChapterContentToggle(clearContent), vm.themeMode)
        ClearChapterCheckRow("大纲摘要", clearSummary, ClearChapterSummaryToggle(clearSummary), vm.themeMode)
        ClearChapterCheckRow("细纲内容", clearDetail, ClearChapterDetailToggle(clearDetail), vm.themeMode)
        ClearChapterCheckRow("钩子内容", clearHook, ClearChapterHookToggle(clearHook), vm.themeMode)
        // The same labels clearChapterContent reports.
        val selectedTypes = listOfNotNull(
            "正文章节内容".takeIf { clearContent.value },
            "大纲摘要".takeIf { clearSummary.value },
            "细纲内容".takeIf { clearDetail.value },
            "钩子内容".takeIf { clearHook.value }
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            SecondaryButton("取消", vm.themeMode, Modifier.weight(1f), ClearChapterCancel(vm))
            GradientButton(
                "确认清理",
                Icons.Default.Delete,
                Modifier.weight(1f),
                onClick = ClearChapterConfirmAction(
                    selectedTypes, context, maxChapter, vm, novel, startChapterText, endChapterText,
                    clearContent, clearSummary, clearDetail, clearHook
                )
            )
        }
    }
}

@Composable
private fun ClearChapterCheckRow(label: String, checked: MutableState<Boolean>, onCheckedChange: (Boolean) -> Unit, themeMode: ThemeMode) {
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value = checked.value, role = Role.Checkbox, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = checked.value, onCheckedChange = null)
        Text(label, color = AppColors.textPrimary(themeMode), fontSize = 13.sp)
    }
}
