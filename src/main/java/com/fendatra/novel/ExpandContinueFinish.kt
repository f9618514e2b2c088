/*
 * Clears the running flag, status text and job reference together.
 */
package com.fendatra.novel

internal suspend fun AppViewModel.finishExpandContinue() {
    expandContinueRunning = false
    expandContinueStatus = ""
    expandContinueJob = null
}
