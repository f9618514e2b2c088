/*
 * Routes an AI failure message unchanged into the view model's showAIFailure.
 */
package com.fendatra.novel

internal fun AppViewModel.reportAiClientFailure(message: String) {
    showAIFailure(message)
}
