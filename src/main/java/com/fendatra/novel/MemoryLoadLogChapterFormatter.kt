/*
 * Labels a FourDimChapter as 第N章 from its chapterNo, for example 第3章 for chapter 3.
 */
package com.fendatra.novel

internal object MemoryLoadLogChapterFormatter : (FourDimChapter) -> CharSequence {
    override fun invoke(chapter: FourDimChapter): CharSequence = "第${chapter.chapterNo}章"
}
