/*
 * Next-page handler for the preview pager: stores the following index, capped at the last index,
 * so pressing next on the final page leaves it there.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class NextPreviewPageAction(
    private val safePreviewPage: Int,
    private val previewPages: List<String>,
    private val previewPageState: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        previewPageState.value = (safePreviewPage + 1).coerceAtMost(previewPages.lastIndex)
    }
}
