/*
 * Shows the error's message through showAIFailure, or fixed fallback text when null.
 */
package com.fendatra.novel

internal suspend fun AppViewModel.showExpandContinueFailure(error: Throwable) {
    showAIFailure(error.message ?: "续写失败，请稍后重试。")
}
