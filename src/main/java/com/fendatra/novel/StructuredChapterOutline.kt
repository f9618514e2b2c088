/*
 * Describes one planned chapter: its number, title, outline texts, conflict, characters and word
 * target as plain values.
 */
package com.fendatra.novel

data class StructuredChapterOutline(
    val chapterNo: Int,
    val title: String,
    val summary: String,
    val detailOutline: String,
    val endingHook: String,
    val keyConflict: String,
    val charactersInvolved: String,
    val targetWords: Int,
)
