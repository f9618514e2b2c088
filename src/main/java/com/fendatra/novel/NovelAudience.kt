package com.fendatra.novel

/** Target readership channel, with a label and a description of its tone. */
enum class NovelAudience(val label: String) {
    MALE("男频"), FEMALE("女频"), ALL("全性别");
    /**
     * Each tone repeats the channel label, with its guidance in parentheses.
     */
    val channelTone: String get() = when (this) {
        MALE -> "男频（爽点密度高，成长与打脸为主，感情线为辅）"
        FEMALE -> "女频（情绪与关系细腻，感情线权重高，爽点偏情感向）"
        ALL -> "全性别（主线与感情线均衡，避免单侧倾向）"
    }
}
