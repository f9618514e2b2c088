/*
 * Callback object that flips the shared showKey flag on every call, showing or hiding the key.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

internal class ToggleKeyVisibilityAction(private val showKey: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showKey.value = !showKey.value
    }
}
