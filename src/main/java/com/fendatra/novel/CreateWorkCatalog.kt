package com.fendatra.novel

/** Work types for the genre picker: each primary type with its secondary types. */
internal val GenreCatalog: Map<String, List<String>> = linkedMapOf(
    "玄幻" to listOf("东方玄幻", "异世大陆", "高武世界"),
    "都市" to listOf("都市玄幻", "都市异能", "都市生活"),
    "仙侠" to listOf("古典仙侠", "修真文明", "幻想修仙"),
    "悬疑" to listOf("推理侦探", "灵异恐怖", "诡秘悬疑"),
    "科幻" to listOf("末世危机", "星际文明", "赛博朋克"),
    "言情" to listOf("古代言情", "现代言情", "豪门总裁"),
)

/** Tag picker tab 0. */
internal val BackgroundTagCatalog = listOf("都市", "校园", "古代", "宗门", "末世", "星际", "异世界", "职场")

/** Tag picker tab 1. */
internal val CharacterTagCatalog = listOf("重生", "穿越", "系统", "逆袭", "扮猪吃虎", "腹黑", "无敌流", "团宠")

/** Adds the tag when it is missing and removes it when it is present; order is kept. */
internal fun toggleTag(current: List<String>, tag: String): List<String> =
    if (tag in current) current - tag else current + tag
