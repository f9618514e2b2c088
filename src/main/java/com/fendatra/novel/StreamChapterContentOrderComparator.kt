/*
 * Sorts Chapter values by order, and comparing a non-Chapter item throws ClassCastException.
 */
package com.fendatra.novel

import java.util.Comparator
import kotlin.comparisons.compareValues

class StreamChapterContentOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Chapter).order, (b as Chapter).order)
}
