/*
 * Draws the export dialog body into the caller's column: a header with a close icon, a line with
 * the novel's title and word count, three format cards and an export button. The selected format
 * is held in the shared exportFormatState. Each card's action writes to that state. The cards'
 * chosen flags and the button label read exportFormatState.value during composition, so a new
 * choice shows on the next recomposition. The button passes onExport and the state to
 * ExportSelectedFormatAction, and the close icon calls onDismiss.
 */
package com.fendatra.novel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Body of the novel export dialog card: header, format choice and export button. */
class NovelExportDialogContent(
    private val novel: Novel,
    private val themeMode: ThemeMode,
    private val onExport: (NovelExportFormat) -> Unit,
    private val exportFormatState: MutableState<NovelExportFormat>,
    private val onDismiss: () -> Unit,
) {
    /**
     * Declared as an operator so a holder can call the instance like a function from inside a
     * Column's content, passing that column's scope.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // SpaceBetween keeps the icon-and-title group at the left and the close icon at the right
        // edge.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(imageVector = Icons.Default.Download, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFF165DFF))
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = "作品导出下载", color = AppColors.textPrimary(themeMode), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            // Tapping the close icon calls onDismiss directly and leaves the chosen format
            // unchanged.
            Icon(imageVector = Icons.Default.Close, contentDescription = null, modifier = Modifier.clickable(onClick = { onDismiss() }), tint = AppColors.textTertiary(themeMode))
        }
        Spacer(modifier = Modifier.height(12.dp))
        // Title and totalWords are joined by plain string concatenation, so the count appears
        // exactly as its toString gives it, e.g. 12000 with no grouping.
        Text(text = "正在导出：《" + novel.title + "》（累计 " + novel.totalWords + " 字）", color = AppColors.textSecondary(themeMode), fontSize = 12.sp)
        Spacer(modifier = Modifier.height(18.dp))
        Text(text = "导出格式", color = AppColors.textPrimary(themeMode), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(10.dp))
        // Each card has weight 1, so the three cards share the width left after the two 10dp gaps
        // evenly: a 320dp row gives (320 - 20) / 3 = 100dp per card.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // A card shows as chosen only while the state equals its format, and all three cards
            // are always enabled.
            ExportOptionCard(title = "TXT 纯文本", description = "最强通用性", chosen = exportFormatState.value == NovelExportFormat.TXT, enabled = true, themeMode = themeMode, modifier = Modifier.weight(1.0f), onClick = SetExportFormatTxtAction(exportFormatState))
            ExportOptionCard(title = "Word (.docx)", description = "排版打印", chosen = exportFormatState.value == NovelExportFormat.DOCX, enabled = true, themeMode = themeMode, modifier = Modifier.weight(1.0f), onClick = SetExportFormatDocxAction(exportFormatState))
            ExportOptionCard(title = "PDF 电子书", description = "便携阅读", chosen = exportFormatState.value == NovelExportFormat.PDF, enabled = true, themeMode = themeMode, modifier = Modifier.weight(1.0f), onClick = SetExportFormatPdfAction(exportFormatState))
        }
        Spacer(modifier = Modifier.height(18.dp))
        // The label follows the current selection, and the action receives the state object itself
        // rather than its current value.
        GradientButton(text = "立即导出为 " + exportFormatState.value.label, icon = Icons.Default.Download, modifier = Modifier.fillMaxWidth(), onClick = ExportSelectedFormatAction(onExport, exportFormatState))
    }
}
