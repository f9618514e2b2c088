package com.fendatra.novel

/**
 * Defaults let an empty memory be built with no novel id or chapters.
 */
data class FourDimMemory(
    val novelId: String = "",
    val chapters: List<FourDimChapter> = emptyList()
)
