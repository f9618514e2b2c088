/*
 * Callable object that closes a document preview by setting the shared preview state to null.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

private class ClearPreviewDocument(
    private val previewDocument: MutableState<AboutDocument?>
) : () -> Unit {
    override fun invoke() {
        previewDocument.value = null
    }
}
