/*
 * Keeps only digits from the start-chapter input, at most four, so "0x99" becomes "099".
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

private class AIDeartifactStartChapterFilter(
    private val startChapterText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        startChapterText.value = value.filter { it.isDigit() }.take(4)
    }
}
