/*
 * Sorts StructuredChapterOutline values by ascending chapterNo, and the casts make any other type
 * throw ClassCastException.
 */
package com.fendatra.novel

import java.util.Comparator
import kotlin.comparisons.compareValues

class SyncNovelHooksOutlineComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as StructuredChapterOutline).chapterNo, (b as StructuredChapterOutline).chapterNo)
}
