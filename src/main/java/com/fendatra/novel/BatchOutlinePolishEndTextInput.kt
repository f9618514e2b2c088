/*
 * Text-change callback for the end chapter field that keeps only digits and at most four of them,
 * so "12a345" is stored as "1234".
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class BatchOutlinePolishEndTextInput(
    private val endChapterText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        endChapterText.value = text.filter { it.isDigit() }.take(4)
    }
}
