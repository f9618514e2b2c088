/*
 * Renders the body of the edit sheet for one content kind. It has a header with the title, mode
 * label, font-size steps, a full-screen toggle and a close button, then the text input and a
 * cancel/save row. Edits go into a local buffer and font size that are remembered per editor.kind,
 * so opening a different kind starts fresh from editor.content and the profile size. The caller
 * owns fullScreenEdit and editorState: this code flips the first, and sets the second to null to
 * close the sheet. Save routes the buffer to a view-model call chosen by kind, then closes the
 * sheet and shows a toast.
 */
package com.fendatra.novel

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 编辑弹层主体。 */
@Composable
internal fun ColumnScope.EditorCardContent(
    editor: ContentEditorState,
    vm: AppViewModel,
    editorMinHeight: Dp,
    fullScreenEdit: MutableState<Boolean>,
    editorState: MutableState<ContentEditorState?>,
    novel: Novel,
    context: Context
) {
    // 编辑缓冲随内容类型重置，取消时原内容不受影响。
    val editingContent = remember(editor.kind) { mutableStateOf(editor.content) }
    // 编辑字号随内容类型重置，初始取用户设置。
    val editorFontSize = remember(editor.kind) { mutableStateOf(vm.profile.editorFontSize) }
    // Reading the buffer's value here makes the whole body recompose on every keystroke, which
    // keeps the count and change flag current.
    val editingText = editingContent.value
    // Only non-whitespace characters are counted, so "a b\n c" gives 3, and an empty or all-space
    // buffer gives 0.
    val charCount = remember(editingText) { editingText.count { !it.isWhitespace() } }
    // Compares by content, not by whether the user typed: typing and then deleting back to the
    // original text makes this false again.
    val hasChanges = remember(editingText, editor.content) { editingText != editor.content }
    Column(modifier = Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(editor.kind.dialogTitle, color = AppColors.textPrimary(vm.themeMode), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(if (fullScreenEdit.value) "全屏编辑模式" else "自适应编辑模式", color = AppColors.textTertiary(vm.themeMode), fontSize = 10.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Each press moves the size by 1 and clamps it to 11..24. The profile value is
                    // not clamped until the first press, so a stored 30 becomes 24 after one A-
                    // press (29 clamped), not 29.
                    FontStepButton("A+", vm.themeMode) { editorFontSize.value = (editorFontSize.value + 1).coerceIn(11, 24) }
                    FontStepButton("A-", vm.themeMode) { editorFontSize.value = (editorFontSize.value - 1).coerceIn(11, 24) }
                }
                // The icon and the subtitle above both read this caller-owned flag, so they switch
                // together when it flips.
                SmallActionIcon(if (fullScreenEdit.value) Icons.Default.FullscreenExit else Icons.Default.Fullscreen, Color(0xFF165DFF), Color(0xFFEDF4FF)) {
                    fullScreenEdit.value = !fullScreenEdit.value
                }
                // Closes without saving, and the buffer is discarded.
                SmallActionIcon(Icons.Default.Close, AppColors.textSecondary(vm.themeMode), AppColors.soft(vm.themeMode)) { editorState.value = null }
            }
        }
        // The stats card appears only in full-screen mode, and it gets the derived count and
        // change flag.
        if (fullScreenEdit.value) {
            Spacer(modifier = Modifier.height(12.dp))
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = AppColors.soft(vm.themeMode))) {
                ChapterEditorCardContent(vm, charCount, hasChanges)
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // weight(1f) gives the input all the height left in the column, and minHeight sets a
        // floor. Every change is written back to the remembered buffer.
        MultiLineInput(editingText, { editingContent.value = it }, editor.kind.placeholder, vm.themeMode, modifier = Modifier.fillMaxWidth().weight(1f), minHeight = editorMinHeight, fontSize = editorFontSize.value)
        Spacer(modifier = Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            SecondaryButton("取消", vm.themeMode, modifier = Modifier.weight(1f)) { editorState.value = null }
            GradientButton("保存", Icons.Default.EditNote, modifier = Modifier.weight(1f)) {
                // Two kinds go through saveNovelSetting with a type constant and a label, while
                // the other two use their own update methods. The buffer is saved even when
                // hasChanges is false.
                when (editor.kind) {
                    ContentEditorKind.STORY_INTRO -> vm.updateNovelSummary(novel.id, editingContent.value)
                    ContentEditorKind.CHARACTER_SETTING -> vm.saveNovelSetting(novel.id, OUTLINE_TYPE_CHARACTER_SETTING, "人物设定", editingContent.value)
                    ContentEditorKind.WORLD_SETTING -> vm.updateNovelWorldview(novel.id, editingContent.value)
                    ContentEditorKind.STYLE_SETTING -> vm.saveNovelSetting(novel.id, OUTLINE_TYPE_STYLE_SETTING, "文风设定", editingContent.value)
                }
                // The sheet is closed right after the save call, and the toast names the kind's
                // label.
                editorState.value = null
                android.widget.Toast.makeText(context, "${editor.kind.label}已在本地更新", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }
}
