/*
 * Each call flips the show-key state, so two calls restore the original value.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

private class CustomModelShowKeyToggle(
    private val showKey: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showKey.value = !showKey.value
    }
}
