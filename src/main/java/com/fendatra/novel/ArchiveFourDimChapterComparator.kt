/*
 * Orders FourDimChapter items by ascending chapterNo through compareValues.
 */
package com.fendatra.novel

internal class ArchiveFourDimChapterComparator : Comparator<FourDimChapter> {
    override fun compare(a: FourDimChapter, b: FourDimChapter) = compareValues(a.chapterNo, b.chapterNo)
}
