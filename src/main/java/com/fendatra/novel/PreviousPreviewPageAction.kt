/*
 * Previous-page handler for the preview pager: stores the prior index, floored at 0, so the first
 * page stays put.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class PreviousPreviewPageAction(
    private val safePreviewPage: Int,
    private val previewPageState: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        previewPageState.value = (safePreviewPage - 1).coerceAtLeast(0)
    }
}
