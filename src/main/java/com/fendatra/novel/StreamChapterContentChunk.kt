/*
 * Passes each streamed chapter chunk unchanged to the suspending callback.
 */
package com.fendatra.novel

internal suspend fun AppViewModel.streamChapterContentChunk(chunk: String, onChunk: suspend (String) -> Unit) {
    onChunk(chunk)
}
