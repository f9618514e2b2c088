/*
 * Keeps only digits from the end-chapter input, at most four, so "12a345" becomes "1234".
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

private class AIDeartifactEndChapterFilter(
    private val endChapterText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        endChapterText.value = value.filter { it.isDigit() }.take(4)
    }
}
