package com.fendatra.novel

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.jvm.internal.Ref

internal fun appendStreamedChunk(
    chunk: String,
    streamedText: StringBuilder,
    formatter: StreamingParagraphFormatter,
    lastPreviewNs: Ref.LongRef,
    rewriteMode: Boolean,
    originalText: String,
    insertionPrefix: String,
    generatedPreview: MutableState<String>,
    editorValue: MutableState<TextFieldValue>
) {
    // Every chunk reaches both buffers, and only the preview refresh is throttled, so no text is
    // skipped.
    streamedText.append(chunk)
    formatter.append(chunk)
    // nanoTime is monotonic, so wall-clock changes cannot stall the throttle or make it fire in
    // bursts.
    val nowNs = System.nanoTime()
    // Refresh the preview at most once every 120 ms.
    if (nowNs - lastPreviewNs.element >= 120_000_000L) {
        lastPreviewNs.element = nowNs
        applyStreamPreview(
            formatter = formatter,
            rewriteMode = rewriteMode,
            originalText = originalText,
            insertionPrefix = insertionPrefix,
            generatedPreview = generatedPreview,
            editorValue = editorValue
        )
    }
}

// Shows the formatted text so far: a rewrite replaces the editor text, otherwise it follows the
// original text after insertionPrefix. The cursor is kept at the end.
private fun applyStreamPreview(
    formatter: StreamingParagraphFormatter,
    rewriteMode: Boolean,
    originalText: String,
    insertionPrefix: String,
    generatedPreview: MutableState<String>,
    editorValue: MutableState<TextFieldValue>
) {
    val preview = formatter.render()
    generatedPreview.value = preview
    val text = if (rewriteMode) preview else originalText + insertionPrefix + preview
    editorValue.value = TextFieldValue(text, TextRange(text.length))
}
