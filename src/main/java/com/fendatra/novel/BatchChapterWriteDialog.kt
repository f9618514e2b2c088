package com.fendatra.novel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Host of RootDialog.BatchChapterWrite, with the memory log / archive viewer on top of it. */
@Composable
internal fun BatchChapterWriteDialog(vm: AppViewModel) {
    val novel = vm.currentNovel() ?: return
    val context = LocalContext.current
    // Same bound as startBatchChapterWriteInViewModelScope: planned chapters may not exist yet.
    val maxChapter = maxOf(
        novel.volumes.flatMap { it.chapters }.maxOfOrNull { it.order } ?: 0,
        novel.plannedChapters.coerceAtLeast(1)
    )
    val startChapterText = remember { mutableStateOf("") }
    val endChapterText = remember { mutableStateOf("") }
    val showMemoryLog = remember { mutableStateOf(false) }
    val memoryArchiveField = remember { mutableStateOf<String?>(null) }
    ToolDialogFrame(vm.themeMode, BatchChapterDismissAction(vm)) {
        BatchChapterWriteDialogColumnContent(vm, startChapterText, endChapterText, maxChapter, novel, context)
        Text(
            "查看记忆加载日志与档案",
            color = Color(0xFF165DFF),
            fontSize = 12.sp,
            modifier = Modifier.clickable { showMemoryLog.value = true }
        )
    }
    if (showMemoryLog.value) {
        MemoryViewerDialog(vm, novel, startChapterText, showMemoryLog, memoryArchiveField)
    }
}

/**
 * The memory view: the batch memory log (before a batch has logged anything, the load list
 * buildMemoryLoadLog makes for the first chapter to write), or one field of the four-dimensional
 * memory archive.
 */
@Composable
private fun MemoryViewerDialog(
    vm: AppViewModel,
    novel: Novel,
    startChapterText: MutableState<String>,
    showMemoryLog: MutableState<Boolean>,
    memoryArchiveField: MutableState<String?>
) {
    val context = LocalContext.current
    val field = memoryArchiveField.value
    val displayText = if (field == null) {
        vm.batchChapterWriteMemoryLog.ifBlank {
            val startOrder = startChapterText.value.toIntOrNull() ?: 1
            val chapters = novel.volumes.flatMap { it.chapters }.sortedBy { it.order }
            val chapter = chapters.firstOrNull { it.order >= startOrder && it.content.isBlank() }
                ?: chapters.firstOrNull { it.order >= startOrder }
            chapter?.let { vm.buildMemoryLoadLog(novel.id, it) } ?: "暂无记忆加载记录。"
        }
    } else {
        memoryArchiveText(vm.fourDimMemories[novel.id], field)
    }
    val memoryContentScroll = rememberScrollState()
    ToolDialogFrame(vm.themeMode, CloseMemoryLogAction(showMemoryLog)) {
        ToolDialogHeader(
            if (field == null) "记忆加载日志" else "记忆档案 · ${memoryArchiveLabels[field].orEmpty()}",
            vm.themeMode,
            CloseMemoryLogAction(showMemoryLog)
        )
        ChipsRow(
            items = memoryArchiveLabels.values.toList(),
            selected = field?.let { memoryArchiveLabels[it] }.orEmpty(),
            onSelect = { label ->
                memoryArchiveLabels.entries.firstOrNull { it.value == label }
                    ?.let { SetMemoryArchiveFieldAction(it.key, memoryArchiveField)() }
            },
            themeMode = vm.themeMode
        )
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = AppColors.soft(vm.themeMode))
        ) {
            Column { MemoryContentCard(vm, memoryContentScroll, displayText).invoke(this) }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            SecondaryButton(
                if (field == null) "关闭" else "返回日志",
                vm.themeMode,
                Modifier.weight(1f),
                MemoryArchiveToggleAction(memoryArchiveField, showMemoryLog)
            )
            GradientButton(
                "复制",
                Icons.Default.ContentCopy,
                Modifier.weight(1f),
                onClick = CopyMemoryAction(context, displayText, memoryArchiveField)
            )
        }
    }
}

/** One field of a novel's archived four-dimensional memory, chapter by chapter. */
private fun memoryArchiveText(memory: FourDimMemory?, field: String): String {
    val chapters = memory?.chapters.orEmpty().sortedBy { it.chapterNo }
    val text = if (field == "timeline") {
        if (chapters.isEmpty()) "" else fourDimTimelineText(chapters)
    } else {
        chapters.mapNotNull { chapter ->
            val delta = chapter.delta
            val lines = when (field) {
                "summary" -> listOf(delta.summary).filter { it.isNotBlank() }
                "characters" -> delta.characters.map { "- ${it.key}：${it.value}" } +
                    delta.characterFields.flatMap { (name, fields) -> fields.map { "- $name.${it.key}：${it.value}" } }
                "relationships" -> delta.relationships.map { "- ${it.key}：${it.value}" }
                "plot_arcs" -> delta.plotArcs.map { "- ${it.key}：${it.value}" }
                "foreshadowing" -> delta.foreshadowing.map { "- ${it.key}：${it.value}" }
                else -> emptyList()
            }
            if (lines.isEmpty()) null else "第${chapter.chapterNo}章 ${chapter.title}\n" + lines.joinToString("\n")
        }.joinToString("\n\n")
    }
    return text.ifBlank { "暂无${memoryArchiveLabels[field].orEmpty()}记录。" }
}
