package com.fendatra.novel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The editor's status row: character count and whether the buffer differs from the stored text. */
@Composable
fun ChapterEditorCardContent(vm: AppViewModel, charCount: Int, hasChanges: Boolean) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("当前字数：$charCount", color = AppColors.textSecondary(vm.themeMode), fontSize = 12.sp)
        Text(
            if (hasChanges) "有未保存的修改" else "内容未修改",
            color = if (hasChanges) Color(0xFFFF7D00) else AppColors.textTertiary(vm.themeMode),
            fontSize = 12.sp,
        )
    }
}
