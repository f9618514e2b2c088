/*
 * Suspending action that animates the log scroll to its current maximum offset.
 */
package com.fendatra.novel

import androidx.compose.foundation.ScrollState

class ScrollLogToEndAction(
    private val logScroll: ScrollState
) {
    suspend operator fun invoke() {
        logScroll.animateScrollTo(logScroll.maxValue)
    }
}
