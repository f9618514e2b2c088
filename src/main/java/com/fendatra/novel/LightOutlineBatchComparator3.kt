/*
 * Orders structured chapter outlines from lowest to highest chapterNo; ties compare as zero.
 */
package com.fendatra.novel

import java.util.Comparator

private class LightOutlineBatchComparator3 : Comparator<StructuredChapterOutline> {
    override fun compare(o1: StructuredChapterOutline, o2: StructuredChapterOutline): Int {
        return compareValues(o1.chapterNo, o2.chapterNo)
    }
}
