/*
 * Puts StructuredChapterOutline entries in ascending chapterNo order; equal numbers tie at zero.
 */
package com.fendatra.novel

internal class OverallOutlinePreviewComparator : Comparator<StructuredChapterOutline> {
    override fun compare(a: StructuredChapterOutline, b: StructuredChapterOutline) =
        compareValues(a.chapterNo, b.chapterNo)
}
