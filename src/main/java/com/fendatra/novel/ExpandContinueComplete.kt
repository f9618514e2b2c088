/*
 * Passes the completion message to the given callback, unchanged.
 */
package com.fendatra.novel

internal suspend fun reportExpandContinueComplete(
    onComplete: (String) -> Unit,
    completedMessage: String,
) {
    onComplete(completedMessage)
}
