/*
 * Compares Chapter items by order so sorted lists run from earliest.
 */
package com.fendatra.novel

internal class RecentChapterContextComparator : Comparator<Chapter> {
    override fun compare(a: Chapter, b: Chapter) = compareValues(a.order, b.order)
}
