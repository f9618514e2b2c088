package com.fendatra.novel

import android.app.Application
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Shares a backup of all local data (the backup dialog's "导出"). */
internal fun AppViewModel.exportBackup() {
    val context = getApplication<Application>()
    runCatching { shareBackupJsonFile(context, exportBackupJson()) }
        .onFailure { Toast.makeText(context, it.message ?: "导出失败，请稍后重试。", Toast.LENGTH_LONG).show() }
}

/**
 * Host of RootDialog.BackupManager: backup export, import of a backup or project file (preview,
 * then confirm), and the way to the novel export dialog.
 */
@Composable
internal fun BackupManagerDialog(vm: AppViewModel) {
    val context = LocalContext.current
    // Text of the picked file and its preview, while they wait for confirmation.
    val pendingImport = remember { mutableStateOf<Pair<String, BackupPreview>?>(null) }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val raw = runCatching { readTextFromUri(context, uri) }.getOrElse { error ->
            Toast.makeText(context, error.message ?: "无法读取所选文件。", Toast.LENGTH_LONG).show()
            return@rememberLauncherForActivityResult
        }
        val preview = vm.previewBackupJson(raw)
        if (preview == null) {
            // The same refusal importBackupJson gives for text that is none of the formats.
            Toast.makeText(context, "导入内容无效，请检查是否为完整项目 JSON。", Toast.LENGTH_LONG).show()
        } else {
            pendingImport.value = raw to preview
        }
    }
    val close = BackupManagerCloseAction(vm)
    ToolDialogFrame(vm.themeMode, close) {
        BackupManagerDialogBody(vm, importLauncher)
        SecondaryButton("导出作品（TXT / Word / PDF / 项目 JSON）", vm.themeMode, Modifier.fillMaxWidth(), BackupManagerExportAction(vm))
        pendingImport.value?.let { (raw, preview) ->
            DetailTextCard(
                title = "导入预览 · ${preview.modeLabel}",
                value = "${preview.exportedAt}\n" +
                    "作品 ${preview.novelsCount} 本 · 章节 ${preview.chaptersCount} 章 · 角色 ${preview.charactersCount} 个 · " +
                    "大纲 ${preview.outlinesCount} 条 · 灵感 ${preview.inspirationsCount} 条",
                themeMode = vm.themeMode,
                accentColor = Color(0xFF165DFF)
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SecondaryButton("取消导入", vm.themeMode, Modifier.weight(1f)) { pendingImport.value = null }
                GradientButton("确认导入", Icons.Default.Check, Modifier.weight(1f)) {
                    pendingImport.value = null
                    runCatching { vm.importBackupJson(raw) }
                        .onSuccess { message ->
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                            vm.dialog = RootDialog.None
                        }
                        .onFailure { Toast.makeText(context, it.message ?: "导入失败。", Toast.LENGTH_LONG).show() }
                }
            }
        }
    }
}
