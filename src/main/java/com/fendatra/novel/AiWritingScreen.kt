package com.fendatra.novel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** AppScreen.AI_WRITING: pick a length, then the create-work page opens with it. */
@Composable
fun AiWritingScreen(vm: AppViewModel) {
    val theme = vm.themeMode
    val selectedLength = remember { mutableStateOf(NovelLength.SHORT) }
    val showLengthSheet = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        HeaderBar("小说写作", true, { vm.backToMain() }, theme) { vm.toggleTheme() }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text("AI 辅助创作", color = AppColors.textPrimary(theme), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                "选择篇幅，填写类型、标签、文风与角色，AI 会先生成故事设定与分章大纲，确认后导入创作库。",
                color = AppColors.textSecondary(theme),
                fontSize = 13.sp,
                lineHeight = 20.sp
            )
            Spacer(Modifier.height(16.dp))
            NovelLength.entries.forEach { length ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(AppColors.card(theme))
                        .padding(14.dp)
                ) {
                    Text(length.label, color = AppColors.textPrimary(theme), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "${length.wordRange} · 默认 ${length.defaultChapters} 章，每章约 ${length.wordsPerChapter} 字",
                        color = AppColors.textTertiary(theme),
                        fontSize = 12.sp
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            GradientButton(
                text = "开始创作",
                icon = Icons.Default.AutoAwesome,
                modifier = Modifier.fillMaxWidth(),
                onClick = AiWritingLengthSheetOpener(selectedLength, showLengthSheet)
            )
        }
    }
    if (showLengthSheet.value) {
        LengthPickerSheet(
            theme,
            selectedLength.value,
            onSelect = { length ->
                showLengthSheet.value = false
                vm.openCreateWorkPage(length)
            },
            onDismiss = { showLengthSheet.value = false }
        )
    }
}

@Composable
private fun LengthPickerSheet(
    theme: ThemeMode,
    selected: NovelLength,
    onSelect: (NovelLength) -> Unit,
    onDismiss: () -> Unit
) {
    OverlayBottomSheet(theme, LengthPickerDismiss(onDismiss)) {
        Text(
            "选择篇幅",
            Modifier.fillMaxWidth().padding(16.dp),
            color = AppColors.textPrimary(theme),
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
        NovelLength.entries.forEach { length ->
            val active = length == selected
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, if (active) Color(0xFF165DFF) else AppColors.divider(theme), RoundedCornerShape(12.dp))
                    .clickable(onClick = LengthPickerSelect(onSelect, length))
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(length.label, Modifier.weight(1f), color = AppColors.textPrimary(theme), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(length.wordRange, color = AppColors.textTertiary(theme), fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
    }
}
