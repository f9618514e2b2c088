package com.fendatra.novel

import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp

/**
 * Host of RootDialog.ExportProject: a novel as a TXT, Word or PDF file, or as PC project JSON
 * (one novel or all of them), shared from the cache exports folder.
 */
@Composable
internal fun NovelExportDialog(vm: AppViewModel) {
    val context = LocalContext.current
    val selectedNovelId = remember { mutableStateOf(vm.currentNovel()?.id.orEmpty()) }
    // 0: document file, 1: project JSON of the chosen novel, 2: project JSON of every novel.
    val exportMode = remember { mutableIntStateOf(0) }
    val exportFormat = remember { mutableStateOf(NovelExportFormat.TXT) }
    val novel = vm.novels.firstOrNull { it.id == selectedNovelId.value } ?: vm.currentNovel()
    val dismiss: () -> Unit = { vm.dialog = RootDialog.None }
    val share: (() -> Unit) -> Unit = { export ->
        runCatching(export).onFailure {
            Toast.makeText(context, it.message ?: "导出失败，请稍后重试。", Toast.LENGTH_LONG).show()
        }
    }
    ToolDialogFrame(vm.themeMode, dismiss) {
        if (novel == null) {
            ToolDialogHeader("作品导出下载", vm.themeMode, dismiss)
            Text("还没有可导出的作品。", color = AppColors.textSecondary(vm.themeMode), fontSize = 12.sp)
            return@ToolDialogFrame
        }
        if (exportMode.intValue == 0) {
            NovelExportDialogContent(
                novel, vm.themeMode, { format -> share { shareNovelExportFile(context, novel, format) } }, exportFormat, dismiss
            ).invoke(this)
        } else {
            ToolDialogHeader("作品导出下载", vm.themeMode, dismiss)
            Text(
                if (exportMode.intValue == 1) "导出《${novel.title}》的项目 JSON，可导入 PC 版。"
                else "导出全部 ${vm.novels.size} 部作品的项目合集 JSON，可导入 PC 版。",
                color = AppColors.textSecondary(vm.themeMode),
                fontSize = 12.sp
            )
            GradientButton("立即导出项目 JSON", Icons.Default.Download, Modifier.fillMaxWidth()) {
                share {
                    if (exportMode.intValue == 1) shareBackupJsonFile(context, vm.exportProjectJson(novel.id), novel.title)
                    else shareBackupJsonFile(context, vm.exportAllProjectsJson(), "dazuojia-projects")
                }
            }
        }
        SettingsFieldLabel("导出方式", vm.themeMode)
        SegmentedTabs(
            items = listOf("文档文件", "项目 JSON", "全部作品"),
            selectedIndex = exportMode.intValue,
            onSelectedChange = exportModeSelector(exportMode),
            themeMode = vm.themeMode
        )
        if (exportMode.intValue != 2) {
            SettingsFieldLabel("选择作品", vm.themeMode)
            SelectionDropdown(
                options = vm.novels.map { it.title },
                selected = novel.title,
                themeMode = vm.themeMode,
                onSelect = exportNovelTitleResolver(vm, selectedNovelId)
            )
        }
    }
}
