/*
 * Size presets for a novel, each with a label, a word-range text, and chapter-planning numbers.
 */
package com.fendatra.novel

enum class NovelLength(
    val label: String,
    val wordRange: String,
    val defaultChapters: Int,
    val wordsPerChapter: Int
) {
    SHORT("短篇", "1-3万字", 10, 2_000),
    MEDIUM("中篇", "3-10万字", 20, 3_000),
    LONG("长篇", "10万字以上", 50, 3_000)
}
