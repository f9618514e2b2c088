package com.fendatra.novel

/**
 * Preset writing styles and their style-instruction templates. An unknown or blank name has no
 * template and yields "".
 */
object WritingStyleCatalog {
    private val templates = linkedMapOf(
        "轻松幽默" to "叙事轻快，对白俏皮有梗，多用反差与吐槽制造笑点，避免沉重说教。",
        "热血爽快" to "节奏明快，冲突直接，爽点密集，多用短句推进动作与对决，情绪层层拔高。",
        "细腻温情" to "重视人物内心与情感变化，描写细致柔和，多用细节与环境烘托情绪。",
        "悬疑紧张" to "层层设疑，信息逐步释放，章末留钩子，多用短句营造压迫感与紧张节奏。",
        "古风典雅" to "语言典雅含蓄，适度使用古典词汇与意象，对白符合时代语境，避免现代网络用语。",
        "简洁白描" to "语言朴素克制，少用修饰与成语，以动作和对白推动情节，点到为止。",
    )

    val styles: List<String> = templates.keys.toList()

    fun template(name: String): String = templates[name.trim()].orEmpty()
}
