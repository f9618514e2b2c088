/*
 * Hosts one creative tool in a full-width dialog and supplies the per-tool wording and option
 * lists it shows. CreativeToolDialog keeps every input, the result and the generating flag in
 * remembered state keyed by the tool, so opening a different tool starts with empty fields. It
 * passes these states, the tool's option lists, a coroutine scope and the clipboard to
 * CreativeToolDialogContent, which does the reading and writing. The internal mappers turn a
 * CreativeToolType into labels, placeholders, example, direction and style options, an inspiration
 * title and a category. Each `when` has no else branch, so a new tool type fails to compile until
 * every mapper handles it.
 */
package com.fendatra.novel

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Host of [RootDialog.CreativeTool]: the tool's inputs live here while the dialog is open. */
@Composable
fun CreativeToolDialog(vm: AppViewModel, tool: CreativeToolType) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The clipboard service is looked up once per dialog and kept across recompositions; it is not
    // keyed by the tool, because it does not depend on it.
    val clipboard = remember { context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }
    // Keying on the tool throws away all six states when the tool changes, so one tool's text
    // never shows up in another.
    val primaryRequirement = remember(tool) { mutableStateOf("") }
    val direction = remember(tool) { mutableStateOf("") }
    val style = remember(tool) { mutableStateOf("") }
    val extraNote = remember(tool) { mutableStateOf("") }
    val result = remember(tool) { mutableStateOf("") }
    val generating = remember(tool) { mutableStateOf(false) }
    // The platform default width is turned off so the column below can fill the window's width,
    // less its own 16 dp side padding.
    Dialog(
        onDismissRequest = CreativeToolDismiss(vm),
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f)
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(AppColors.card(vm.themeMode))
        ) {
            // The option lists are rebuilt from the tool on every recomposition; only the user's
            // picks and text live in the remembered states.
            CreativeToolDialogContent(
                tool, vm,
                creativeToolExampleOptions(tool), primaryRequirement,
                creativeToolDirectionOptions(tool), direction,
                creativeToolStyleOptions(tool), style,
                extraNote, result, generating, scope, clipboard, context
            )
        }
    }
}

internal fun creativeToolPrimaryLabel(tool: CreativeToolType): String = when (tool) {
    CreativeToolType.NAMING -> "命名需求"
    CreativeToolType.SCENE -> "场景主题"
    CreativeToolType.CHARACTER -> "角色定位"
    CreativeToolType.PLOT -> "剧情需求"
}

internal fun creativeToolPrimaryPlaceholder(tool: CreativeToolType): String = when (tool) {
    CreativeToolType.NAMING -> "例如：东方玄幻小说书名，主角是被逐出宗门的剑修"
    CreativeToolType.SCENE -> "例如：雨夜的旧城区街头，主角被神秘人追踪"
    CreativeToolType.CHARACTER -> "例如：表面温和、实则掌控全局的反派宗主"
    CreativeToolType.PLOT -> "例如：主角当众被退婚后，如何打出第一次反击"
}

internal fun creativeToolExtraPlaceholder(tool: CreativeToolType): String = when (tool) {
    CreativeToolType.NAMING -> "可补充题材、时代背景、字数或忌讳的字"
    CreativeToolType.SCENE -> "可补充人物、时间、天气或前后剧情"
    CreativeToolType.CHARACTER -> "可补充与主角或其他角色的关系"
    CreativeToolType.PLOT -> "可补充已写剧情、人物限制或篇幅要求"
}

/**
 * Each tool has exactly four examples; they are passed next to primaryRequirement as the quick
 * picks for that first field.
 */
internal fun creativeToolExampleOptions(tool: CreativeToolType): List<String> = when (tool) {
    CreativeToolType.NAMING -> listOf("玄幻小说书名", "都市男主名字", "仙侠宗门名", "异世界城市名")
    CreativeToolType.SCENE -> listOf("雨夜街头追逐", "宗门大比开场", "废弃医院探险", "王城夜宴")
    CreativeToolType.CHARACTER -> listOf("落魄天才主角", "腹黑反派", "温柔女二", "神秘师父")
    CreativeToolType.PLOT -> listOf("退婚后的反击", "身份揭晓反转", "高潮前的章节卡点", "绝境翻盘")
}

internal fun creativeToolDirectionOptions(tool: CreativeToolType): List<String> = when (tool) {
    CreativeToolType.NAMING -> listOf("书名", "人名", "地名", "功法招式名")
    CreativeToolType.SCENE -> listOf("环境", "氛围", "镜头感", "人物动作")
    CreativeToolType.CHARACTER -> listOf("身份背景", "目标动机", "核心冲突", "人物关系")
    CreativeToolType.PLOT -> listOf("桥段", "反转", "卡点", "爽点")
}

internal fun creativeToolStyleOptions(tool: CreativeToolType): List<String> = when (tool) {
    CreativeToolType.NAMING -> listOf("古风雅致", "霸气燃", "简洁好记", "诗意唯美")
    CreativeToolType.SCENE -> listOf("细腻写实", "热血紧张", "阴冷悬疑", "轻松日常")
    CreativeToolType.CHARACTER -> listOf("冷峻", "热血", "腹黑", "温柔")
    CreativeToolType.PLOT -> listOf("强冲突", "悬疑烧脑", "轻松爽快", "慢热铺垫")
}

/** The tool title, followed by the start of the requirement when there is one. */
internal fun creativeToolInspirationTitle(tool: CreativeToolType, primaryRequirement: String): String {
    // Trimming comes before taking 16 characters, so a padded or whitespace-only requirement
    // counts as blank. A 20-character requirement gives the tool title, the separator and its
    // first 16 characters.
    val requirement = primaryRequirement.trim().take(16)
    return if (requirement.isBlank()) tool.title else "${tool.title}：$requirement"
}

internal fun creativeToolInspirationCategory(tool: CreativeToolType): String = when (tool) {
    CreativeToolType.NAMING -> "取名"
    CreativeToolType.SCENE -> "场景"
    CreativeToolType.CHARACTER -> "人设"
    CreativeToolType.PLOT -> "剧情"
}
