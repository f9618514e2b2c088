package com.fendatra.novel

/**
 * De-AI rewrite modes. label names the chip, description is shown under the chips, and prompt and
 * rule go into the rewrite request as the mode's description words and extra constraints.
 */
enum class AIDeartifactMode(val label: String, val description: String, val prompt: String, val rule: String) {
    STANDARD(
        label = "标准去痕",
        description = "全面清理常见 AI 痕迹，保持原文篇幅和节奏，适合大多数章节。",
        prompt = "自然、口语化、有呼吸感；去掉套话、空泛抒情和工整排比；句式长短交错，叙述像真人作者随手写出。",
        rule = "篇幅与原文大致相当，不删减情节，不增加新设定，只替换机械化的表达。",
    ),
    DIALOGUE(
        label = "对白优化",
        description = "重点改写人物对白，让不同角色说话各有口吻，减少书面腔和千篇一律的回应。",
        prompt = "对白贴合人物身份与性格；口语化、有潜台词；减少“他说道”式提示语，用动作和神态带出说话人。",
        rule = "叙述部分只做必要的衔接调整，人物关系和对白传达的信息不得改变。",
    ),
    DETAIL(
        label = "细节增强",
        description = "把概括式叙述换成具体的动作、感官和心理细节，让场景更有画面感。",
        prompt = "多用具体动作、声音、气味、触感与微小心理活动；少用“仿佛”“宛如”“不禁”等模板词；景物描写服务情节。",
        rule = "细节只能补充已有场景，不得新增关键事件；全文篇幅增加不超过三成。",
    ),
    CONCISE(
        label = "精简节奏",
        description = "删去重复铺陈和冗余修饰，加快叙事节奏，让冲突更紧凑。",
        prompt = "短句为主，动词有力；删掉重复解释、冗余形容和总结式旁白；段落转换干脆。",
        rule = "保留全部关键情节、伏笔和对白信息，篇幅可减少但不少于原文七成。",
    ),
}
