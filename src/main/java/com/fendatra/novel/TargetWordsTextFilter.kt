package com.fendatra.novel

import androidx.compose.runtime.MutableState

/**
 * Digits are filtered before truncating, so "12,345,6" becomes "12345".
 */
internal typealias TargetWordsTextFilter = (String) -> Unit

// Keeps only digits, at most five of them.
internal fun targetWordsTextFilter(targetWordsText: MutableState<String>): TargetWordsTextFilter = {
    targetWordsText.value = it.filter { c -> c.isDigit() }.take(5)
}
