package com.fendatra.novel

/**
 * 卷的元数据（不含章节）。
 */
internal data class VolumeMeta(
    val id: String,
    val novelId: String,
    val title: String,
    val sortIndex: Int
)
