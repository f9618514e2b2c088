/*
 * Lists the four editable story sections, each with a field label, a dialog title and the hint
 * text shown in its empty input.
 */
package com.fendatra.novel

/**
 * Each entry passes its texts in this order: label, dialog title, placeholder.
 */
internal enum class ContentEditorKind(
    val label: String,
    val dialogTitle: String,
    val placeholder: String,
) {
    STORY_INTRO("故事简介", "编辑故事简介", "请输入整本书的故事简介：主线、主角目标、整体走向与核心卖点"),
    CHARACTER_SETTING("人物设定", "编辑人物设定", "建议每个人物一行：姓名｜身份｜性格｜背景｜目标｜备注"),
    WORLD_SETTING("世界观设定", "编辑世界观设定", "可以按规则、势力、地点、时代背景分段整理"),
    STYLE_SETTING("文风设定", "编辑文风设定", "建议写清叙事视角、语体、节奏、句式偏好、金句密度与禁忌点"),
}
