/*
 * Lays out the body of the backup dialog inside a caller's Column: a title row with a close icon,
 * a short note, and a row with the export and import buttons. Export calls the view model
 * directly. Import goes through BackupManagerImportAction, which wraps the file-picker launcher
 * that the caller registers and passes in.
 */
package com.fendatra.novel

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.BackupManagerDialogBody(
    vm: AppViewModel,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("数据备份导入导出", color = AppColors.textPrimary(vm.themeMode), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Setting vm.dialog to RootDialog.None is the only way this body closes the dialog, so the
        // host has to read that field to hide it.
        Icon(Icons.Default.Close, null, modifier = Modifier.clickable { vm.dialog = RootDialog.None }, tint = AppColors.textSecondary(vm.themeMode))
    }
    Spacer(Modifier.height(8.dp))
    Text("支持手机与 PC 版项目数据互通。", color = AppColors.textSecondary(vm.themeMode), fontSize = 11.sp)
    Spacer(Modifier.height(12.dp))
    // Both buttons take weight(1f), so they split the row into equal halves after the 10dp gap.
    // Top alignment keeps their top edges level if their heights differ.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        SecondaryButton("导出", vm.themeMode, Modifier.weight(1f)) { vm.exportBackup() }
        GradientButton("导入", Icons.Default.Download, Modifier.weight(1f), onClick = BackupManagerImportAction(importLauncher))
    }
}
