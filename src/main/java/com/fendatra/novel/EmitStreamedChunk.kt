/*
 * Forwards a streamed chunk only while the coroutine is active; a cancelled coroutine throws
 * before delivery.
 */
package com.fendatra.novel

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

private suspend fun emitStreamedChunk(
    chunk: String,
    onChunk: suspend (String) -> Unit
) {
    coroutineContext.ensureActive()
    onChunk(chunk)
}
