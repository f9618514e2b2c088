package com.fendatra.novel

import androidx.compose.runtime.MutableState

/**
 * Digits are filtered before truncating, so pasting "a1b2c3d4" gives "123".
 */
internal typealias ChapterCountTextFilter = (String) -> Unit

// Keeps only digits, at most three of them.
internal fun chapterCountTextFilter(chapterCountText: MutableState<String>): ChapterCountTextFilter = {
    chapterCountText.value = it.filter { c -> c.isDigit() }.take(3)
}
