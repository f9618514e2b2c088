/*
 * Lazy-list card that shows the style setting text, using the theme and editor font size from the
 * view model. Its edit action and its template-picker button are built from the editorState and
 * stylePickerOpen states the caller passes in, so those states stay with the caller.
 */
package com.fendatra.novel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun LazyItemScope.StyleSettingItem(
    vm: AppViewModel,
    styleSetting: String,
    editorState: MutableState<ContentEditorState?>,
    stylePickerOpen: MutableState<Boolean>
) {
    // Text that is empty or only whitespace counts as no setting, so the placeholder prompt is
    // shown instead.
    val hasSetting = styleSetting.isNotBlank()
    DetailContentCard(
        title = "文风设定",
        subtitle = "叙事视角、语体、节奏、句式偏好与禁忌点",
        theme = vm.themeMode,
        menuIconTint = Color(0xFF7B61FF),
        content = if (hasSetting) styleSetting else "暂无文风设定，点击编辑按钮补充，或点击上方一键套用文风模板。",
        fontSize = vm.profile.editorFontSize,
        onEdit = StyleSettingEditorAction(styleSetting, editorState),
        secondaryText = "一键套用文风模板",
        onSecondary = OpenStylePickerAction(stylePickerOpen)
    )
}
