/*
 * Text-change callback that stores the typed direction text unchanged, with no filtering or length
 * limit.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

private class CreativeToolDirectionInput(
    private val direction: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        direction.value = text
    }
}
