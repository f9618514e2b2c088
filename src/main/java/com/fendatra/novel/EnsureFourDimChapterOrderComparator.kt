/*
 * Orders chapters by ascending order value; equal values compare as zero.
 */
package com.fendatra.novel

import java.util.Comparator

private class EnsureFourDimChapterOrderComparator : Comparator<Chapter> {
    override fun compare(o1: Chapter, o2: Chapter): Int {
        return compareValues(o1.order, o2.order)
    }
}
