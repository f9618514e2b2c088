/*
 * Lists the AI assistant tasks, each with a fixed Chinese display label.
 */
package com.fendatra.novel

enum class AIAgentType(val label: String) {
    NAMING("取名策划"), PLOT("剧情续写"), SCENE("场景描写"),
    DIALOGUE("人物对话"), FORESHADOW("伏笔设计"), STYLE("文风转换"),
    PROOFREAD("语病校对"), CONFLICT("冲突设计"), SUMMARY("章节总结"),
    CHARACTER("生成人设"), OUTLINE("生成大纲");
}
