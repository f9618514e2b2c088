package com.fendatra.novel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Host of [RootDialog.StoryPlanning]: the draft's stream text, status, run log and actions. */
@Composable
fun StoryPlanningDialog(vm: AppViewModel) {
    val plan = vm.storyPlan
    val theme = vm.themeMode
    val context = LocalContext.current
    val showPauseChoice = remember { mutableStateOf(false) }
    val logScroll = rememberScrollState()
    val runLog = plan.runLog.orEmpty()
    LaunchedEffect(runLog.size) { ScrollLogToEndAction(logScroll)() }
    Dialog(
        onDismissRequest = CloseStoryPlanningAction(vm),
        properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnClickOutside = false)
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(AppColors.card(theme))
                .verticalScroll(rememberScrollState())
                .padding(18.dp)
        ) {
            Text("AI 作品策划", color = AppColors.textPrimary(theme), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "《${plan.title}》 · ${plan.genre} · ${plan.plannedChapters} 章",
                color = AppColors.textSecondary(theme),
                fontSize = 12.sp
            )
            Spacer(Modifier.height(10.dp))
            if (plan.statusText.isNotBlank()) {
                Text(plan.statusText, color = Color(0xFF165DFF), fontSize = 12.sp, lineHeight = 18.sp)
                Spacer(Modifier.height(10.dp))
            }
            ReadonlyScrollableCard(plan.streamText.ifBlank { "生成内容会在这里实时显示。" }, theme, 220.dp)
            Spacer(Modifier.height(10.dp))
            Text("运行日志", color = AppColors.textPrimary(theme), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Column(
                Modifier
                    .fillMaxWidth()
                    .height(96.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(AppColors.soft(theme))
                    .verticalScroll(logScroll)
                    .padding(10.dp)
            ) {
                runLog.forEach { Text(it, color = AppColors.textTertiary(theme), fontSize = 11.sp, lineHeight = 16.sp) }
            }
            Spacer(Modifier.height(14.dp))
            if (plan.readyToImport) {
                GradientButton(text = "导入创作库", modifier = Modifier.fillMaxWidth(), onClick = ImportStoryPlanAction(vm, context))
            } else {
                GradientButton(
                    text = when {
                        plan.isGenerating -> "暂停生成"
                        plan.resumeAvailable -> "继续生成"
                        else -> "生成大纲"
                    },
                    modifier = Modifier.fillMaxWidth(),
                    onClick = ToggleOrResumeAction(plan, vm, showPauseChoice)
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (!plan.errorMessage.isNullOrBlank() && !plan.isGenerating) {
                    SecondaryButton("失败原因", theme, Modifier.weight(1f), ShowAiFailureAction(vm, plan))
                }
                if (!plan.isGenerating) {
                    SecondaryButton("放弃草稿", theme, Modifier.weight(1f)) { vm.discardStoryPlanning() }
                }
                SecondaryButton("关闭", theme, Modifier.weight(1f), CloseStoryPlanningAction(vm))
            }
        }
    }
    if (showPauseChoice.value) {
        val hide = HidePauseChoiceAction(showPauseChoice)
        AlertDialog(
            onDismissRequest = hide,
            title = { Text("暂停生成") },
            text = { Text("暂停会保留当前进度，稍后可继续生成；停止会丢弃本次临时策划草稿。") },
            confirmButton = {
                TextButton({ hide(); vm.pauseStoryPlanning() }) { Text("暂停") }
            },
            dismissButton = {
                Row {
                    TextButton({ hide(); vm.stopStoryPlanningGeneration() }) { Text("停止") }
                    TextButton(hide) { Text("继续生成") }
                }
            }
        )
    }
}
