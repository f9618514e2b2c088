/*
 * Orders structured chapter outlines by ascending chapterNo; equal numbers compare as zero,
 * leaving ties to the sort.
 */
package com.fendatra.novel

import java.util.Comparator

private class ParsedOutlineChapterNoComparator : Comparator<StructuredChapterOutline> {
    override fun compare(o1: StructuredChapterOutline, o2: StructuredChapterOutline): Int {
        return compareValues(o1.chapterNo, o2.chapterNo)
    }
}
