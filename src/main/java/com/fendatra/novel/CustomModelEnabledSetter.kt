/*
 * Writes each new Boolean straight into the enabled state it holds.
 */
package com.fendatra.novel

import androidx.compose.runtime.MutableState

private class CustomModelEnabledSetter(
    private val enabled: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        enabled.value = value
    }
}
