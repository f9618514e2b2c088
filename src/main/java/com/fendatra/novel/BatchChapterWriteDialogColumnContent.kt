/*
 * Builds the body of the batch chapter-writing dialog: a title row with a close icon, a hint, two
 * chapter-range inputs, a view of the streamed model output, a memory log view and two buttons.
 * The range text lives in MutableState owned by the caller. The inputs write into that state, and
 * BatchWriteAction receives the same objects. Both text views read from AppViewModel and jump to
 * their end whenever their text changes. The flag batchChapterWriteRunning switches the button
 * labels and icon, and the close icon and the left button share one dismiss handler.
 */
package com.fendatra.novel

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared on ColumnScope, so it can only be called inside a Column. The function keeps no range
 * state of its own, so the typed values outlive recomposition only as long as the caller keeps the
 * same MutableState objects.
 */
@Composable
internal fun ColumnScope.BatchChapterWriteDialogColumnContent(
    vm: AppViewModel,
    startChapterText: MutableState<String>,
    endChapterText: MutableState<String>,
    maxChapter: Int,
    novel: Novel,
    context: Context
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "批量写章节",
                color = AppColors.textPrimary(vm.themeMode),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Icon(
                Icons.Default.Close,
                contentDescription = null,
                modifier = Modifier.clickable(onClick = BatchChapterDismissAction(vm)),
                tint = AppColors.textSecondary(vm.themeMode)
            )
        }
        Text(
            "请选择要批量生成正文的章节区间。没有细纲或钩子的章节，会直接按章节大纲和摘要生成正文。",
            color = AppColors.textSecondary(vm.themeMode),
            fontSize = 12.sp,
            lineHeight = 20.sp
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column(
                modifier = Modifier.weight(1.0f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    "从第几章",
                    color = AppColors.textPrimary(vm.themeMode),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The callback stores every edit as raw text with no parsing or range check, so an
                // entry such as "abc" or "0" reaches BatchWriteAction unchanged.
                InputCard(startChapterText.value, { start ->
                    startChapterText.value = start
                }, "1", vm.themeMode)
            }
            Column(
                modifier = Modifier.weight(1.0f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    "写到第几章",
                    color = AppColors.textPrimary(vm.themeMode),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The third argument comes from maxChapter; for example, a maxChapter of 42 passes
                // "42", while the start input passes the fixed "1".
                InputCard(endChapterText.value, { end ->
                    endChapterText.value = end
                }, maxChapter.toString(), vm.themeMode)
            }
        }

        // Read from the view model on every composition, so the card shows whatever text is
        // current when the dialog recomposes.
        val streamText = vm.batchChapterWriteStreamText
        val streamScroll = rememberScrollState()
        // Keep the newest model output in view
        LaunchedEffect(streamText) {
            // The effect is keyed on the string itself, so it relaunches only when the text
            // changes, not on every recomposition.
            streamScroll.scrollTo(streamScroll.maxValue)
        }
        // The dark container color is used only for ThemeMode.DARK, and any other theme mode gets
        // the light one.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (vm.themeMode == ThemeMode.DARK) Color(0xFF12141D) else Color(0xFFF4F6FA)
            )
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(streamScroll)
            ) {
                // ifEmpty shows a placeholder until the first output arrives, so the card is never
                // blank.
                Text(
                    streamText.ifEmpty { "等待模型输出..." },
                    color = AppColors.textSecondary(vm.themeMode),
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 14.sp
                )
            }
        }

        val memoryLog = vm.batchChapterWriteMemoryLog
        var memoryAtBottom by remember { mutableStateOf(true) }
        val memoryScroll = rememberScrollState()
        // Keep the newest memory log entries in view
        LaunchedEffect(memoryLog) {
            // Same jump-to-end rule as the output card, keyed on the log string.
            memoryScroll.scrollTo(memoryScroll.maxValue)
        }
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (vm.themeMode == ThemeMode.DARK) Color(0xFF12141D) else Color(0xFFF4F6FA)
            )
        ) {
            // Track whether the memory log is scrolled to its end
            LaunchedEffect(memoryScroll.value, memoryScroll.maxValue) {
                val atBottom = memoryScroll.value >= memoryScroll.maxValue
                if (memoryAtBottom != atBottom) {
                    memoryAtBottom = atBottom
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 300.dp)
                    .verticalScroll(memoryScroll)
            ) {
                // Unlike the output card, this view has no placeholder, so an empty log leaves an
                // empty area.
                Text(
                    memoryLog,
                    color = AppColors.textSecondary(vm.themeMode),
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 14.sp
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // While a run is active, this button keeps its handler but shows a different label.
            // The same BatchChapterDismissAction handles both states.
            SecondaryButton(
                if (vm.batchChapterWriteRunning) "后台运行" else "取消",
                vm.themeMode,
                Modifier.weight(1.0f),
                BatchChapterDismissAction(vm)
            )
            // Only the label and icon depend on batchChapterWriteRunning. The click always goes to
            // a BatchWriteAction built from the dialog's inputs, so any difference between
            // starting and stopping lies inside that action.
            val actionLabel = if (vm.batchChapterWriteRunning) "终止生成" else "开始写作"
            val actionIcon =
                if (vm.batchChapterWriteRunning) Icons.Default.Stop else Icons.Default.Edit
            GradientButton(
                actionLabel,
                actionIcon,
                Modifier.weight(1.0f),
                onClick = BatchWriteAction(
                    vm, maxChapter, novel, startChapterText, endChapterText, context
                )
            )
        }
    }
}
