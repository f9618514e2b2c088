package com.fendatra.novel

/**
 * Every field has a default, so FourDimChapter() builds; equality compares all fields.
 */
data class FourDimChapter(
    val chapterNo: Int = 0,
    val title: String = "",
    val signature: String = "",
    val delta: FourDimDelta = FourDimDelta(),
    val version: Int = 0,
    val parent: String = ""
)
