/*
 * Scrolls a streaming text view to its bottom when it has text.
 */
package com.fendatra.novel

import androidx.compose.foundation.ScrollState

internal suspend fun scrollStreamToEnd(
    streamText: String,
    streamScrollState: ScrollState
) {
    if (streamText.isNotEmpty()) {
        // scrollTo clamps Int.MAX_VALUE to maxValue, which reaches the end without needing the
        // content height.
        streamScrollState.scrollTo(Int.MAX_VALUE)
    }
}
