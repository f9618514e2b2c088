/*
 * Text handler that keeps only digits and at most four of them.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

private class BatchChapterStartInput(
    private val startChapterText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Letters and signs are dropped, so "-07x" is stored as "07".
        startChapterText.value = value.filter { it.isDigit() }.take(4)
    }
}
