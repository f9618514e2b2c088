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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * The AI-failure dialog, above every other dialog: shown while [AppViewModel.aiFailureMessage] is
 * set. A story-plan error not yet acknowledged (storyPlanErrorSeq > acknowledgedStoryPlanErrorSeq)
 * raises it with the plan's error message.
 */
@Composable
internal fun AIFailureDialogHost(vm: AppViewModel) {
    if (vm.aiFailureMessage == null && vm.storyPlanErrorSeq > vm.acknowledgedStoryPlanErrorSeq) {
        LaunchedEffect(vm.storyPlanErrorSeq) { ShowAiFailureAction(vm, vm.storyPlan)() }
    }
    val message = vm.aiFailureMessage ?: return
    Dialog(onDismissRequest = GenerationFailedDismissHandler(vm::dismissAIFailure), properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(24.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(AppColors.card(vm.themeMode))
                .verticalScroll(rememberScrollState())
                .padding(18.dp)
        ) {
            Text("AI 请求失败", color = AppColors.textPrimary(vm.themeMode), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text(message, color = AppColors.textSecondary(vm.themeMode), fontSize = 12.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SecondaryButton("知道了", vm.themeMode, Modifier.weight(1f)) { vm.dismissAIFailure() }
                GradientButton(text = "去模型设置", icon = Icons.Default.Settings, modifier = Modifier.weight(1f)) {
                    vm.openModelSettingsFromAIFailure()
                }
            }
        }
    }
}
